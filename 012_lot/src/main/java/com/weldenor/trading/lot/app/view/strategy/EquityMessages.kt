/*
 * Converts each structured EquityMessage into UI text for a locale, defaulting to I18n.locale.
 * Every branch looks up a key in the "messages" bundle found through EquityMessagesBundle.
 * Variants without data use the plain lookup, and variants with data pass their fields as format
 * arguments. Integer counts become strings before formatting, while other fields are passed
 * unchanged. Because the when is an expression it must cover every variant, so a new variant needs
 * its own branch here.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.TradeDirection
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import java.util.Locale

/**
 * Both helpers fix the bundle class and base name, so each branch supplies only the key, the
 * locale and any arguments.
 */
private fun string(key: String, locale: Locale): String =
    I18n.string(EquityMessagesBundle::class.java, "messages", key, locale)

private fun format(key: String, locale: Locale, vararg args: Any): String =
    I18n.format(EquityMessagesBundle::class.java, "messages", key, locale, *args)

/** Rendert die strukturierte [EquityMessage] für die UI in `locale`. */
fun EquityMessage.renderEquity(locale: Locale = I18n.locale): String = when (this) {
    is EquityMessage.InvalidStopLoss -> format("messages.equity.invalidStopLoss", locale, value)
    is EquityMessage.InvalidRisk -> format("messages.equity.invalidRisk", locale, value)
    is EquityMessage.NoConversionRate -> format("messages.equity.noConversionRate", locale, currency)
    is EquityMessage.StopLossWrongSide -> format(
        when (direction) {
            // The key depends on direction: a long trade's stop must lie below entry and a short
            // trade's stop above it, and both texts receive the direction label and the entry
            // value.
            TradeDirection.LONG -> "messages.equity.stopLossBelowEntry"
            TradeDirection.SHORT -> "messages.equity.stopLossAboveEntry"
        },
        locale,
        direction.label,
        entry
    )

    // Variants without data are single objects matched by equality, and they are read through the
    // plain lookup.
    EquityMessage.RiskTooSmallForWholeShare -> string("messages.equity.riskTooSmallForWholeShare", locale)
    is EquityMessage.RiskLimitExceeded -> format("messages.equity.riskLimitExceeded", locale, maxUsd)
    is EquityMessage.ClosingTrade -> format("messages.equity.closingTrade", locale, symbol)
    is EquityMessage.CancellingOpenOrders -> format("messages.equity.cancellingOpenOrders", locale, count.toString())
    is EquityMessage.NoOpenPositionOrdersCancelled -> format(
        "messages.equity.noOpenPositionOrdersCancelled", locale, cancelledOrders.toString()
    )

    is EquityMessage.StopExecutedDuringClose -> format(
        "messages.equity.stopExecutedDuringClose", locale, cancelledOrders.toString()
    )

    is EquityMessage.PositionChangedClosingNewQuantity -> format(
        "messages.equity.positionChangedClosingNewQuantity", locale, oldQuantity, newQuantity
    )

    EquityMessage.PlacingCloseOrder -> string("messages.equity.placingCloseOrder", locale)
    is EquityMessage.RetryingCloseAsPlainMarket -> brokerReason?.let {
        format("messages.equity.retryingCloseAsPlainMarketReason", locale, it)
    } ?: string("messages.equity.retryingCloseAsPlainMarket", locale)

    is EquityMessage.TradeClosed -> format(
        "messages.equity.tradeClosed", locale, symbol, cancelledOrders.toString()
    )

    EquityMessage.CloseTradeFailed -> string("messages.equity.closeTradeFailed", locale)
    EquityMessage.NothingToClose -> string("messages.equity.nothingToClose", locale)
    is EquityMessage.TradeStrategyMissing -> format("messages.equity.tradeStrategyMissing", locale, name)
    is EquityMessage.CloseNoInstrument -> format("messages.equity.closeNoInstrument", locale, tradeName)
    EquityMessage.CloseOutsideRegularHours -> string("messages.equity.closeOutsideRegularHours", locale)
    EquityMessage.CloseNoPortfolio -> string("messages.equity.closeNoPortfolio", locale)
    EquityMessage.CloseAlreadyPending -> string("messages.equity.closeAlreadyPending", locale)
    is EquityMessage.OrdersNotVisible -> format("messages.equity.ordersNotVisible", locale, count.toString())
    EquityMessage.CancelNotConfirmed -> string("messages.equity.cancelNotConfirmed", locale)
    is EquityMessage.PositionMismatch -> format(
        "messages.equity.positionMismatch", locale, expected, broker
    )

    EquityMessage.BrokerPositionUnavailable -> string("messages.equity.brokerPositionUnavailable", locale)
    EquityMessage.CloseOrderNotConfirmed -> string("messages.equity.closeOrderNotConfirmed", locale)
    is EquityMessage.PositionUnprotected -> buildString {
        append(
            format(
                "messages.equity.positionUnprotected",
                locale,
                listOfNotNull(
                    quantity,
                    symbol,
                    side?.let { "(${it.label})" }
                ).joinToString(" ")
            )
        )
        // A cause is appended after a blank line and rendered in the same locale, so the combined
        // text stays in one language.
        cause?.let { append("\n\n").append(it.render(locale)) }
    }

    EquityMessage.PositionNotSynced -> string("messages.equity.positionNotSynced", locale)
    EquityMessage.CancelOutcomeAmbiguous -> string("messages.equity.cancelOutcomeAmbiguous", locale)
    EquityMessage.CloseRetryNotSafe -> string("messages.equity.closeRetryNotSafe", locale)
    is EquityMessage.PositionResidual -> format("messages.equity.positionResidual", locale, broker)
    EquityMessage.CloseAccountUnavailable -> string("messages.equity.closeAccountUnavailable", locale)
}
