package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.entity.TradeState
import javafx.beans.binding.StringBinding
import javafx.beans.value.ObservableValue
import javafx.scene.control.Labeled

/**
 * Строки трейдов резолвятся из [TradesBundle]; файл бандла определяется
 * первой частью ключа (до первой точки).
 */
private fun bundleFile(key: String): String = key.substringBefore('.')

/** Реактивный биндинг строки для [key] (биндится через [Labeled.i18nText]). */
fun tradesText(key: String): StringBinding =
    I18n.get(TradesBundle::class.java, bundleFile(key), key)

/** Статическая строка для [key]. */
fun tradesString(key: String): String =
    I18n.string(TradesBundle::class.java, bundleFile(key), key)

/** Отформатированная строка для [key] с [args] (`{0}`, `{1}`...). */
fun tradesFormat(key: String, vararg args: Any): String =
    I18n.format(TradesBundle::class.java, bundleFile(key), key, *args)

/** Привязывает текст [Labeled] к реактивной строке [tradesText]. */
fun Labeled.i18nText(key: String) = textProperty().bind(tradesText(key))

/** Ключ отображаемого статуса сделки в бандле `trades.status.*`. */
fun TradeState.statusDisplayKey(): String = when (this) {
    // The when covers every TradeState with no else branch, so adding a state fails compilation
    // here until it gets a key; each key starts with "trades", so it resolves from the same bundle
    // file as other trades strings.
    TradeState.PLANNED -> "trades.status.planned"
    TradeState.ACTIVE -> "trades.status.active"
    TradeState.ARCHIVED -> "trades.status.archived"
}
