/*
 * Turns strategy status messages and failure alerts into localized text for display. Each
 * MmsMessage or MmsAlert case picks a key in the "messages" bundle, found through the
 * MmsMessagesBundle class. Cases with values fill that key's placeholders through I18n.format, and
 * fixed texts are read through I18n.string. Order labels and order events nested in a message are
 * rendered with the same locale, so one line never mixes languages. Both public renderers use
 * I18n.locale when no locale is given.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.MmsAlert
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import java.util.Locale

/**
 * Reads a key with no placeholders. It is used for messages and events that carry no data.
 */
private fun bundleString(key: String, locale: Locale): String =
    I18n.string(MmsMessagesBundle::class.java, "messages", key, locale)

/**
 * Passes args in order to fill the key's placeholders, so each call's argument order must match
 * the pattern stored under its key.
 */
private fun bundleFormat(key: String, locale: Locale, vararg args: Any?): String =
    I18n.format(MmsMessagesBundle::class.java, "messages", key, locale, *args)

/**
 * Numeric fields are passed as their toString() text, so they appear in their own string form
 * rather than being formatted by the pattern.
 */
fun MmsMessage.renderMms(locale: Locale = I18n.locale): String = when (this) {
    is MmsMessage.InvalidTakeProfit -> bundleFormat(
        "messages.mms.invalidTp",
        locale,
        value.toString()
    )
    is MmsMessage.InvalidStopLoss -> bundleFormat(
        "messages.mms.invalidSl",
        locale,
        value.toString()
    )
    MmsMessage.NoZeroDteOptions -> bundleString("messages.mms.noZeroDteOptions", locale)
    is MmsMessage.NoStrikeForTarget -> bundleFormat(
        "messages.mms.noStrikeForTarget",
        locale,
        order.render(locale)
    )
    is MmsMessage.NoCurrentOptionPrice -> bundleFormat(
        "messages.mms.noCurrentOptionPrice",
        locale,
        order.render(locale),
        symbol
    )
    is MmsMessage.PriceDeviationTooLarge -> bundleFormat(
        "messages.mms.priceDeviationTooLarge",
        locale,
        order.render(locale),
        current.toString(),
        target.toString(),
        tolerance.toString()
    )
    is MmsMessage.WaitingForStart -> bundleFormat(
        "messages.mms.waitingForStart",
        locale,
        time,
        timezone
    )
    is MmsMessage.WaitingForSignal -> {
        // The direction flag only chooses between two patterns. Both patterns receive the zone
        // start and end in that order.
        val key = if (long) "messages.mms.waitingForSignalLong" else "messages.mms.waitingForSignalShort"
        bundleFormat(key, locale, zoneStart.toString(), zoneEnd.toString())
    }
    is MmsMessage.BarFeedInterrupted -> bundleFormat(
        "messages.mms.barFeedInterrupted",
        locale,
        reason
    )
    is MmsMessage.SignalStage -> {
        // Only stage 1 has its own texts; any other stage value falls to the stage 2 keys. For
        // example, stage 3 with long false gives signalStage2Short.
        val key = when {
            stage == 1 && long -> "messages.mms.signalStage1Long"
            stage == 1 -> "messages.mms.signalStage1Short"
            long -> "messages.mms.signalStage2Long"
            else -> "messages.mms.signalStage2Short"
        }
        bundleFormat(key, locale, time)
    }
    is MmsMessage.SignalReceived -> {
        // The long symbol is optional. When it is null, the shorter pattern is used, which takes
        // only the direction and the short symbol.
        if (longSymbol != null) {
            bundleFormat(
                "messages.mms.signalReceivedWithLong",
                locale,
                direction,
                shortSymbol,
                longSymbol
            )
        } else {
            bundleFormat(
                "messages.mms.signalReceived",
                locale,
                direction,
                shortSymbol
            )
        }
    }

    is MmsMessage.PlacingLegOrder -> bundleFormat(
        "messages.mms.placingLegOrder",
        locale,
        order.render(locale),
        symbol
    )

    // Leg lifecycle progress
    is MmsMessage.OrderProcessing -> bundleFormat(
        "messages.mms.orderProcessing",
        locale,
        order.render(locale)
    )
    is MmsMessage.OrderActiveAwaitingFill -> bundleFormat(
        "messages.mms.orderActiveAwaitingFill",
        locale,
        order.render(locale)
    )
    is MmsMessage.OrderFilled -> bundleFormat(
        "messages.mms.orderFilled",
        locale,
        order.render(locale),
        fillPrice
    )
    is MmsMessage.OrderPartiallyFilled -> bundleFormat(
        "messages.mms.orderPartiallyFilled",
        locale,
        order.render(locale),
        fillPrice
    )
    is MmsMessage.OrderAborted -> bundleFormat(
        "messages.mms.orderAborted",
        locale,
        order.render(locale)
    )
    is MmsMessage.LegTransmittedManualConfirm -> {
        // When adjustTpSl is set, the TP/SL variant is chosen; both variants take the rendered
        // order as their only argument.
        val key = if (adjustTpSl) "messages.mms.legTransmittedManualConfirmTpSl" else "messages.mms.legTransmittedManualConfirm"
        bundleFormat(key, locale, order.render(locale))
    }

    MmsMessage.AdjustingTpSlToFillPrice -> bundleString("messages.mms.adjustingTpSl", locale)
    MmsMessage.FillPriceUnavailable -> bundleString("messages.mms.fillPriceUnavailable", locale)
    is MmsMessage.NoOrderState -> bundleFormat("messages.mms.noOrderState", locale, order.render(locale))

    MmsMessage.TradeTransmitted -> bundleString("messages.mms.tradeTransmitted", locale)
    MmsMessage.CancelledByUser -> bundleString("messages.mms.cancelledByUser", locale)
}

/**
 * Gives each order event its own fixed word, which fills the event slot of the failure line.
 */
private fun OrderEvent.renderMmsEvent(locale: Locale): String = when (this) {
    OrderEvent.REJECTED -> bundleString("messages.orderEvent.rejected", locale)
    OrderEvent.CANCELLED -> bundleString("messages.orderEvent.cancelled", locale)
    OrderEvent.NOT_FOUND -> bundleString("messages.orderEvent.notFound", locale)
}

/**
 * Builds the first line shared by both alert kinds: the order label, the event word and an
 * optional broker reason.
 */
private fun mmsOrderFailedLine(
    order: OrderLabel,
    event: OrderEvent,
    brokerReason: String?,
    locale: Locale
): String {
    // A broker reason such as "margin" becomes ": margin", so the colon appears only when a reason
    // exists.
    val suffix = if (brokerReason != null) ": $brokerReason" else ""
    return bundleFormat(
        "messages.alert.orderFailedLine",
        locale,
        order.render(locale),
        event.renderMmsEvent(locale),
        suffix
    )
}

/**
 * Each alert is the failure line, a blank line, and then a second paragraph that depends on the
 * case. ShortFailedAfterLongFill always labels the failed order as SHORT and ignores any order
 * field.
 */
fun MmsAlert.renderMmsAlert(locale: Locale = I18n.locale): String = when (this) {
    is MmsAlert.LegFailed ->
        mmsOrderFailedLine(order, event, brokerReason, locale) +
            "\n\n" +
            bundleString("messages.alert.noPositionOpened", locale)
    is MmsAlert.ShortFailedAfterLongFill ->
        mmsOrderFailedLine(OrderLabel.SHORT, event, brokerReason, locale) +
            "\n\n" +
            bundleString("messages.mms.alert.longFilledNoShortLeg", locale)
}
