/*
 * Turns the opening-stock strategy's status messages, per-trade info and alerts into localized
 * text. Each public extension matches the variant with a when and looks up a key in the "messages"
 * bundle tied to OpeningStockMessagesBundle. Lookups go through two private helpers: s for fixed
 * text and f for text with format arguments. The locale defaults to I18n.locale, read at each
 * call.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.OpeningStockAlert
import com.weldenor.trading.lot.business.strategy.state.OpeningStockMessage
import com.weldenor.trading.lot.business.strategy.state.OpeningStockTradeInfo
import java.util.Locale

/**
 * Plain key lookup with no format arguments, used for variants that carry no data.
 */
private fun s(key: String, locale: Locale): String =
    I18n.string(OpeningStockMessagesBundle::class.java, "messages", key, locale)

/**
 * The spread operator passes each argument on separately; without it the whole array would arrive
 * as a single argument.
 */
private fun f(key: String, locale: Locale, vararg args: Any?): String =
    I18n.format(OpeningStockMessagesBundle::class.java, "messages", key, locale, *args)

/**
 * The when has no else branch, so a new OpeningStockMessage variant fails to compile until it gets
 * its own key here.
 */
fun OpeningStockMessage.renderOpeningStock(locale: Locale = I18n.locale): String = when (this) {
    OpeningStockMessage.Starting -> s("messages.openingStock.starting", locale)
    OpeningStockMessage.NoUwToken -> s("messages.openingStock.noUwToken", locale)
    OpeningStockMessage.InvalidTradingDay -> s("messages.openingStock.invalidTradingDay", locale)
    is OpeningStockMessage.WaitingUntil -> f("messages.openingStock.waitingUntil", locale, time)
    is OpeningStockMessage.TradeTimePassed -> f("messages.openingStock.tradeTimePassed", locale, time)
    OpeningStockMessage.LoadingMarketData -> s("messages.openingStock.loadingMarketData", locale)
    is OpeningStockMessage.MarketTideDetermined -> f("messages.openingStock.marketTide", locale, tide)
    OpeningStockMessage.MarketTideNotPositive -> s("messages.openingStock.marketTideNotPositive", locale)
    OpeningStockMessage.NoValidPicks -> s("messages.openingStock.noValidPicks", locale)
    is OpeningStockMessage.BuildingPlan -> f("messages.openingStock.buildingPlan", locale, targetMarketValue)
    OpeningStockMessage.NoPlaceableTrades -> s("messages.openingStock.noPlaceableTrades", locale)
    is OpeningStockMessage.PlacingOrders -> f("messages.openingStock.placingOrders", locale, count.toString())
    is OpeningStockMessage.Finished -> f("messages.openingStock.finished", locale, placed.toString())
    OpeningStockMessage.CancelledByUser -> s("messages.openingStock.cancelledByUser", locale)
    is OpeningStockMessage.ExecutionError -> f("messages.openingStock.executionError", locale, reason)
}

/**
 * Each trade-info variant supplies exactly one value to its pattern, such as a ticker, a price or
 * a reason.
 */
fun OpeningStockTradeInfo.renderOpeningStockTradeInfo(locale: Locale = I18n.locale): String = when (this) {
    is OpeningStockTradeInfo.MarketValue -> f("messages.openingStock.info.marketValue", locale, marketValue)
    is OpeningStockTradeInfo.NoPriceAvailable -> f("messages.openingStock.info.noPriceAvailable", locale, ticker)
    is OpeningStockTradeInfo.TargetMarketValueTooSmall -> f("messages.openingStock.info.targetMarketValueTooSmall", locale, price)
    is OpeningStockTradeInfo.EntryRejected -> f("messages.openingStock.info.entryRejected", locale, brokerReason)
    is OpeningStockTradeInfo.TradePlaced -> f("messages.openingStock.info.tradePlaced", locale, tradeName)
    is OpeningStockTradeInfo.Error -> f("messages.openingStock.info.error", locale, reason)
}

/**
 * The alert text joins the ticker-and-reason line, a blank line, and a generic no-position note
 * taken from a key outside the openingStock keys.
 */
fun OpeningStockAlert.renderOpeningStockAlert(locale: Locale = I18n.locale): String = when (this) {
    is OpeningStockAlert.EntryRejected ->
        f("messages.openingStock.alert.entryRejectedLine", locale, ticker, brokerReason) + "\n\n" +
                s("messages.alert.noPositionOpened", locale)
}
