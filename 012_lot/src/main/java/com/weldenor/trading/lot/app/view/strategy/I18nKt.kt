/*
 * Gives strategy views lookups into strategy bundles, as plain strings or as bindings. The text of
 * a key before its first dot names the bundle file. i18nText binds a labeled control's text to one
 * such binding.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n

import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/** The bundle file name is the key's first segment. */
private fun bundleFile(key: String): String = key.substringBefore('.')

/**
 * For the key fourtyFiveDte.preview.contract, the bundle file is fourtyFiveDte. A key with no dot
 * uses the whole key as the file name.
 */
fun strategyText(key: String): StringBinding = I18n[StrategyBundle::class.java, bundleFile(key), key]
fun strategyString(key: String): String = I18n.string(StrategyBundle::class.java, bundleFile(key), key)
fun strategyFormat(key: String, vararg args: Any?): String =
    I18n.format(StrategyBundle::class.java, bundleFile(key), key, *args)
fun strategyGetFormat(key: String, vararg args: Any?): StringBinding =
    I18n.getFormat(StrategyBundle::class.java, bundleFile(key), key, *args)

fun Labeled.i18nText(key: String) {
    // After this bind, setting the label's text directly throws, as JavaFX forbids setting a bound
    // property.
    textProperty().bind(strategyText(key))
}
