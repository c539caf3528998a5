/*
 * Looks up keys in the "mt5" bundle through I18n, passing Mt5Bundle's class, and returns a live
 * StringBinding, a plain string or a formatted string.
 */
@file:JvmName("I18nKt")

package com.weldenor.trading.lot.app.view.mt5

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

private const val BUNDLE_FILE = "mt5"

fun mt5Text(key: String): StringBinding = I18n.get(Mt5Bundle::class.java, BUNDLE_FILE, key)

fun mt5String(key: String): String = I18n.string(Mt5Bundle::class.java, BUNDLE_FILE, key)

fun mt5Format(key: String, vararg args: Any): String =
    I18n.format(Mt5Bundle::class.java, BUNDLE_FILE, key, *args)

/**
 * While bound, the label's text follows the bundle, and setting it directly throws.
 */
fun Labeled.i18nText(key: String) {
    textProperty().bind(mt5Text(key))
}
