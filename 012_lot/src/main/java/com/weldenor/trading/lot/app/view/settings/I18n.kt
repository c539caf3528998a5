/*
 * Fixes SettingsBundle's class and the "settings" bundle name for each I18n call, so settings
 * views pass only a key and any format arguments.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

private const val BUNDLE = "settings"

fun settingsText(key: String): StringBinding =
    I18n.get(SettingsBundle::class.java, BUNDLE, key)

fun settingsString(key: String): String =
    I18n.string(SettingsBundle::class.java, BUNDLE, key)

fun settingsFormat(key: String, vararg args: Any): String =
    I18n.format(SettingsBundle::class.java, BUNDLE, key, *args)

fun settingsGetFormat(key: String, vararg args: Any): StringBinding =
    I18n.getFormat(SettingsBundle::class.java, BUNDLE, key, *args)

/** Binds a [Labeled]'s text to a Settings i18n key. */
fun Labeled.i18nText(key: String) {
    // Shares its name with the relay package's extension, so callers get whichever one their
    // package or imports bring into scope.
    textProperty().bind(settingsText(key))
}
