package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

private const val FILE = "common"

// --- Zugriffe auf das gemeinsame Bundle "common" ueber die App-weite I18n ---
fun commonText(key: String): StringBinding = I18n.get(CommonBundle::class.java, FILE, key)
fun commonString(key: String): String = I18n.string(CommonBundle::class.java, FILE, key)
/**
 * Arguments are passed straight through to the bundle's format pattern.
 */
fun commonFormat(key: String, vararg args: Any): String = I18n.format(CommonBundle::class.java, FILE, key, *args)

/** Bindet [Labeled.textProperty] an einen Key des gemeinsamen Bundles. */
fun Labeled.i18nText(key: String) {
  // Binding makes the text read-only; a later direct text assignment would fail.
  textProperty().bind(commonText(key))
}
