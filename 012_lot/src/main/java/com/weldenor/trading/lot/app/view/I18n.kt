package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/**
 * Every accessor here resolves keys from this one bundle file, relative to ShellBundle's package.
 */
private const val FILE = "shell"

/**
 * Shell string accessor, looked up in the "shell" bundle file.
 */
fun shellText(key: String): StringBinding =
    I18n[ShellBundle::class.java, FILE, key]

fun shellString(key: String): String =
    I18n.string(ShellBundle::class.java, FILE, key)

/** Bind a shell string to a control's text. */
fun Labeled.i18nText(key: String) {
    // The binding keeps the text following the bundle's locale; setting text directly afterwards
    // would throw while bound.
    textProperty().bind(shellText(key))
}
