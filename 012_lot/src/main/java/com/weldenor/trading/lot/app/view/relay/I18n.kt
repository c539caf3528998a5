/*
 * Fixes RelayBundle's class and the "relay" file for each I18n call, so relay views pass only a
 * key and any format arguments.
 */
package com.weldenor.trading.lot.app.view.relay

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

private const val FILE: String = "relay"

fun relayText(key: String): StringBinding =
    I18n.get(RelayBundle::class.java, FILE, key)

fun relayString(key: String): String =
    I18n.string(RelayBundle::class.java, FILE, key)

fun relayFormat(key: String, vararg args: Any): String =
    I18n.format(RelayBundle::class.java, FILE, key, *args)

fun relayGetFormat(key: String, vararg args: Any): StringBinding =
    I18n.getFormat(RelayBundle::class.java, FILE, key, *args)

fun Labeled.i18nText(key: String) {
    // Once bound, setting the text directly throws until the binding is removed.
    textProperty().bind(relayText(key))
}
