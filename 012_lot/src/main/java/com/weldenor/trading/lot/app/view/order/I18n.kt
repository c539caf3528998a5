package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/**
 * Bundle files are keyed by the prefix of their dotted keys: "order.editField.edit.button"
 * lives in the bundle file `order`.
 */
private fun bundleFile(key: String): String = key.substringBefore('.')

/** [I18n.get] against the order subsystem bundles — the file is derived from the key's prefix. */
internal fun orderText(key: String): StringBinding = I18n.get(OrderBundle::class.java, bundleFile(key), key)

/** [I18n.string] against the order subsystem bundles. */
internal fun orderString(key: String): String = I18n.string(OrderBundle::class.java, bundleFile(key), key)

/** [I18n.format] against the order subsystem bundles. */
internal fun orderFormat(key: String, vararg args: Any?): String = I18n.format(OrderBundle::class.java, bundleFile(key), key, *args.map { it ?: "" }.toTypedArray())

/** Declarative i18n binding: `labelNode.i18nText("order.editField.edit.button")`. */
internal fun Labeled.i18nText(key: String) {
    // Binding makes the label follow locale changes; a label bound this way cannot have its text
    // set directly until it is unbound.
    textProperty().bind(orderText(key))
}
