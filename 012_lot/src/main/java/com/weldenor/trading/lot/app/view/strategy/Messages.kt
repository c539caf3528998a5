/*
 * Turns strategy state values (messages, checklist steps, order labels, order events and alerts)
 * into text by mapping each case to a key in the "messages" bundle, which I18n loads relative to
 * MessagesBundle. Keys without placeholders go through t, and keys with placeholders go through
 * tf. remoteText renders one value in two locales and packs both results into a RemoteText.
 * Message and alert subtypes that belong to a single strategy are handed on to their own render
 * extensions, so the when expressions here handle only the shared cases. Each public render uses
 * I18n.locale when the caller passes no locale.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepKey
import com.weldenor.trading.lot.business.strategy.state.EarningsMessage
import com.weldenor.trading.lot.business.strategy.state.EgsMessage
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.FibonacciMessage
import com.weldenor.trading.lot.business.strategy.state.IncomeTradeMessage
import com.weldenor.trading.lot.business.strategy.state.IwmMessage
import com.weldenor.trading.lot.business.strategy.state.MagicMahomesMessage
import com.weldenor.trading.lot.business.strategy.state.MmsAlert
import com.weldenor.trading.lot.business.strategy.state.MmsMessage
import com.weldenor.trading.lot.business.strategy.state.OpeningStockAlert
import com.weldenor.trading.lot.business.strategy.state.OpeningStockMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.PreEarningsMessage
import com.weldenor.trading.lot.business.strategy.state.SmartEntryOptionsMessage
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorAlert
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.relayclient.model.RemoteText
import java.util.Locale

/**
 * Looks up a plain string by key. The locale is passed explicitly rather than read from
 * I18n.locale, so one value can be rendered in several languages in turn, as remoteText does.
 */
private fun t(key: String, locale: Locale): String =
    I18n.string(MessagesBundle::class.java, "messages", key, locale)

/**
 * Same bundle as t, but the args fill the entry's placeholders in the order given. Reordering
 * arguments at a call site without also changing the bundle text puts values into the wrong slots.
 */
private fun tf(key: String, locale: Locale, vararg args: Any?): String =
    I18n.format(MessagesBundle::class.java, "messages", key, locale, *args)

/**
 * Lets a StrategyMessage be sent as bilingual text. Each language is rendered independently
 * through render.
 */
fun StrategyMessage.remoteText(): RemoteText = remoteText { render(it) }

fun ChecklistStepKey.remoteText(): RemoteText = remoteText { render(it) }

/**
 * Calls render twice, once with Locale.GERMAN as the first RemoteText argument and once with
 * Locale.ENGLISH as the second. Any render lambda therefore has to work for both locales.
 */
fun remoteText(render: (Locale) -> String): RemoteText =
    RemoteText(render(Locale.GERMAN), render(Locale.ENGLISH))

/**
 * This when is used as an expression with no else branch, so the compiler requires a branch for
 * every StrategyMessage subtype. Adding a subtype without a branch here stops the build. Raw
 * returns its text unchanged in every locale.
 */
fun StrategyMessage.render(locale: Locale = I18n.locale): String = when (val message = this) {
    // Status messages.
    StrategyMessage.StartingPrecheck -> t("messages.startingPrecheck", locale)
    is StrategyMessage.DeterminingContracts ->
        t(if (message.plural) "messages.determiningContracts" else "messages.determiningContract", locale)
    StrategyMessage.LoadingOptionChain -> t("messages.loadingOptionChain", locale)
    StrategyMessage.LoadingUnderlyingPrice -> t("messages.loadingUnderlyingPrice", locale)
    is StrategyMessage.LoadingComboPrice -> tf("messages.loadingComboPrice", locale, message.symbol)
    StrategyMessage.PlacingOrder -> t("messages.placingOrder", locale)
    // The same key is also appended to OrderTransmitted text when awaitingReadjustment is set.
    // With manualConfirm=true and awaitingReadjustment=true, the result is the
    // orderTransmittedManualConfirm text, a space, then this text. With
    // awaitingReadjustment=false, nothing is appended.
    StrategyMessage.AwaitingFillForReadjustment -> t("messages.awaitingFillForReadjustment", locale)
    is StrategyMessage.SpreadRetry ->
        tf(
            if (message.spread) "messages.spreadRetry" else "messages.spreadRetryOption",
            locale,
            message.attempt,
            message.maxAttempts
        )

    // Creation checklist.
    StrategyMessage.PrecheckSuccess -> t("messages.precheckSuccess", locale)
    is StrategyMessage.PrecheckFailed ->
        tf("messages.precheckFailed", locale, message.steps.joinToString(", ") { it.render(locale) })
    // PrecheckFailed, just above, renders each failed ChecklistStepKey in the same locale and
    // joins them with ", ". Steps [GAP_FILTER, ROC3_FILTER] fill a single placeholder with both
    // step names.
    StrategyMessage.PreconditionsNotMet -> t("messages.preconditionsNotMet", locale)

    // Results.
    StrategyMessage.CanPlaceTrade -> t("messages.canPlaceTrade", locale)
    is StrategyMessage.OrderTransmitted ->
        t(if (message.manualConfirm) "messages.orderTransmittedManualConfirm" else "messages.orderTransmitted", locale) +
            if (message.awaitingReadjustment) " " + t("messages.awaitingFillForReadjustment", locale) else ""
    StrategyMessage.TradeSetupFinished -> t("messages.tradeSetupFinished", locale)
    StrategyMessage.StopLossReadjusted -> t("messages.stopLossReadjusted", locale)
    StrategyMessage.NoStopLossAdjustmentNeeded -> t("messages.noStopLossAdjustmentNeeded", locale)
    is StrategyMessage.OrderReadjusted ->
        tf("messages.orderReadjusted", locale, message.order.render(locale))
    is StrategyMessage.NoAdjustmentNeeded ->
        tf("messages.noAdjustmentNeeded", locale, message.order.render(locale))
    is StrategyMessage.ContractChanged -> when {
        // Branch order matters. A message with both a previousSymbol and plural=true must hit this
        // case first, because the next condition would also accept it and pick the singular key.
        // Only when previousSymbol is null does plural choose between contractsChanged and
        // contractChanged.
        message.previousSymbol != null && message.plural ->
            tf("messages.contractsChangedPrev", locale, message.symbol, message.previousSymbol)
        // Reached only with plural=false. Both this key and the plural one take the new symbol
        // first and the previous symbol second.
        message.previousSymbol != null ->
            tf("messages.contractChangedPrev", locale, message.symbol, message.previousSymbol)
        // With previousSymbol null and plural=false, control falls to the else branch. For
        // example, symbol "SPY" with no previous symbol uses contractChanged.
        message.plural -> tf("messages.contractsChanged", locale, message.symbol)
        else -> tf("messages.contractChanged", locale, message.symbol)
    }

    // Errors.
    is StrategyMessage.InvalidQuantity -> tf("messages.invalidQuantity", locale, message.size.toString())
    is StrategyMessage.QuantityLimitExceeded ->
        tf(
            if (message.max == 1) "messages.quantityLimitExceededOne" else "messages.quantityLimitExceeded",
            locale,
            message.max.toString()
        )
    // QuantityLimitExceeded, just above, uses the separate quantityLimitExceededOne key only when
    // max is exactly 1. Any other max, including 0, uses the general key, with max passed as text.
    StrategyMessage.ExecutionFailed -> t("messages.executionFailed", locale)
    StrategyMessage.MarketDataSubscriptionRequired -> t("messages.marketDataSubscriptionRequired", locale)
    StrategyMessage.AccountNotTradable -> t("messages.accountNotTradable", locale)
    is StrategyMessage.OrderNotSupported ->
        tf("messages.orderNotSupported", locale, message.feature.name, message.detail ?: "")
    // For OrderNotSupported, just above, a null detail becomes an empty string, so the placeholder
    // is still filled. The feature is passed as its name.
    StrategyMessage.DelayedMarketDataNotEnabled -> t("messages.delayedMarketDataNotEnabled", locale)
    is StrategyMessage.NoMarketData ->
        tf(if (message.options) "messages.noMarketDataOptions" else "messages.noMarketData", locale, message.symbol)
    is StrategyMessage.NoSpotPrice -> tf("messages.noSpotPrice", locale, message.symbol)
    StrategyMessage.NoHistoricalData -> t("messages.noHistoricalData", locale)
    StrategyMessage.NoCandlePrices -> t("messages.noCandlePrices", locale)
    StrategyMessage.SessionNotOpened -> t("messages.sessionNotOpened", locale)
    StrategyMessage.NoMidPrice -> t("messages.noMidPrice", locale)
    is StrategyMessage.NoExpirationFound -> tf("messages.noExpirationFound", locale, message.dte.toString())
    is StrategyMessage.NoOptionInDeltaRange -> when {
        // A non-null right selects the key with a third placeholder. The delta bounds are passed
        // as toString() text rather than as numbers in both branches, so they appear exactly as
        // their string form.
        message.right != null -> tf(
            "messages.noOptionInDeltaRangeRight",
            locale,
            message.deltaFrom.toString(),
            message.deltaTo.toString(),
            message.right
        )
        else -> tf("messages.noOptionInDeltaRange", locale, message.deltaFrom.toString(), message.deltaTo.toString())
    }
    is StrategyMessage.NoOptionInPriceRange ->
        tf("messages.noOptionInPriceRange", locale, message.from, message.to)
    is StrategyMessage.NoLongStrikeFound ->
        tf("messages.noLongStrikeFound", locale, message.pointsBelow.toString(), message.shortStrike)
    // NoLongStrikeFound, just above, passes pointsBelow as text and shortStrike as given, in that
    // order.
    StrategyMessage.NoLongPutForPremium -> t("messages.noLongPutForPremium", locale)
    StrategyMessage.EntryOrderNotTransmitted -> t("messages.entryOrderNotTransmitted", locale)

    // InvalidWeekday carries no data. The OutsideTimeWindow case that follows supplies four values
    // in the order timezone, window, local timezone, local time, which the bundle entry must
    // match.
    StrategyMessage.InvalidWeekday -> t("messages.invalidWeekday", locale)
    is StrategyMessage.OutsideTimeWindow ->
        tf(
            "messages.outsideTimeWindow",
            locale,
            message.timezone,
            message.window,
            message.localTimezone,
            message.localTime
        )
    StrategyMessage.WeekdayTimeWindowOk -> t("messages.weekdayTimeWindowOk", locale)
    is StrategyMessage.MarketConditionMet ->
        t(if (message.met) "messages.marketConditionMet" else "messages.marketConditionNotMet", locale)
    // A third outcome besides the met/not-met pair of MarketConditionMet. It has its own key and
    // no arguments.
    StrategyMessage.MarketConditionUndecided -> t("messages.marketConditionUndecided", locale)
    is StrategyMessage.RocCheck -> {
        // ok takes precedence, so failedAbove is read only when ok is false. ok=true with
        // failedAbove=true still gives rocCheckOk, and ok=false with failedAbove=false gives
        // rocCheckFailed.
        val key = when {
            message.ok -> "messages.rocCheckOk"
            message.failedAbove -> "messages.rocCheckFailedAbove"
            else -> "messages.rocCheckFailed"
        }
        // All three ROC keys receive the same arguments in the same order (label, value percent,
        // threshold percent). Each of the three bundle entries must use that order.
        tf(key, locale, message.label, message.valuePercent, message.thresholdPercent)
    }
    is StrategyMessage.GapCheck ->
        tf(
            if (message.ok) "messages.gapCheckOk" else "messages.gapCheckFailed",
            locale,
            message.valuePercent,
            message.thresholdPercent
        )

    is StrategyMessage.ContractConfirmed ->
        tf("messages.contractConfirmed", locale, message.symbol)
    is StrategyMessage.NewContracts ->
        tf(if (message.plural) "messages.newContracts" else "messages.newContract", locale, message.symbol)

    is StrategyMessage.OrderRejected ->
        tf(
            "messages.orderRejected",
            locale,
            message.order.render(locale),
            message.brokerReason?.let { ": $it" } ?: ""
        )
    is StrategyMessage.OrderCancelled ->
        tf("messages.orderCancelled", locale, message.order.render(locale))
    is StrategyMessage.OrderNotFound ->
        tf("messages.orderNotFound", locale, message.order.render(locale))
    is StrategyMessage.UnexpectedOrderState ->
        tf("messages.unexpectedOrderState", locale, message.order.render(locale), message.state)
    is StrategyMessage.ContractNotFound ->
        tf("messages.contractNotFound", locale, message.contractDescription, message.brokerReason)

    is StrategyMessage.Raw -> message.text

    // Strategy-specific messages.
    is MmsMessage -> message.renderMms(locale)
    is SmartEntryOptionsMessage -> message.renderSmartEntryOptions(locale)
    is EquityMessage -> message.renderEquity(locale)
    is EarningsMessage -> message.renderEarnings(locale)
    is MagicMahomesMessage -> message.renderMagicMahomes(locale)
    is IncomeTradeMessage -> message.renderIncomeTrade(locale)
    is IwmMessage -> message.renderIwm(locale)
    is FibonacciMessage -> message.renderFibonacci(locale)
    is EgsMessage -> message.renderEgs(locale)
    is OpeningStockMessage -> message.renderOpeningStock(locale)
    is PreEarningsMessage -> message.renderPreEarnings(locale)
    is SpxIronCondorMessage -> message.renderSpxIronCondor(locale)
}

/** Renders a creation-checklist step. */
fun ChecklistStepKey.render(locale: Locale = I18n.locale): String = when (this) {
    // The when covers every enum constant, so adding a ChecklistStepKey requires a new
    // messages.step key here. These names are what PrecheckFailed lists, and what
    // ChecklistStepKey.remoteText sends in both locales.
    ChecklistStepKey.WEEKDAY_TIME_WINDOW -> t("messages.step.weekdayTimeWindow", locale)
    ChecklistStepKey.MARKET_CONDITION -> t("messages.step.marketCondition", locale)
    ChecklistStepKey.ROC10_FILTER -> t("messages.step.roc10Filter", locale)
    ChecklistStepKey.GAP_FILTER -> t("messages.step.gapFilter", locale)
    ChecklistStepKey.ROC3_FILTER -> t("messages.step.roc3Filter", locale)
    ChecklistStepKey.OPTION_CONTRACT -> t("messages.step.optionContract", locale)
    ChecklistStepKey.OPTION_CONTRACTS -> t("messages.step.optionContracts", locale)
    ChecklistStepKey.TRADING_DAY_TIME_WINDOW -> t("messages.step.tradingDayTimeWindow", locale)
    ChecklistStepKey.DEALER_GAMMA_NET_RANK -> t("messages.step.dealerGammaNetRank", locale)
    ChecklistStepKey.DEALER_GAMMA_HHI_RANK -> t("messages.step.dealerGammaHhiRank", locale)
    ChecklistStepKey.VOLUME_Z_FILTER -> t("messages.step.volumeZFilter", locale)
}

/**
 * Public because order-related messages (readjusted, rejected, cancelled, not found, unexpected
 * state) and the alert text below all insert the rendered label into their own templates.
 */
fun OrderLabel.render(locale: Locale = I18n.locale): String = when (this) {
    OrderLabel.ENTRY -> t("messages.orderLabel.entry", locale)
    OrderLabel.STOP_LOSS -> t("messages.orderLabel.stopLoss", locale)
    OrderLabel.TAKE_PROFIT -> t("messages.orderLabel.takeProfit", locale)
    OrderLabel.TIME_EXIT -> t("messages.orderLabel.timeExit", locale)
    OrderLabel.ITM_PROTECTION -> t("messages.orderLabel.itmProtection", locale)
    OrderLabel.LONG -> t("messages.orderLabel.long", locale)
    OrderLabel.SHORT -> t("messages.orderLabel.short", locale)
    OrderLabel.CLOSE -> t("messages.orderLabel.close", locale)
}

/**
 * Used only by orderFailedLine to name what happened to an order. Every OrderEvent constant has
 * its own key.
 */
private fun OrderEvent.render(locale: Locale): String = when (this) {
    OrderEvent.REJECTED -> t("messages.orderEvent.rejected", locale)
    OrderEvent.CANCELLED -> t("messages.orderEvent.cancelled", locale)
    OrderEvent.NOT_FOUND -> t("messages.orderEvent.notFound", locale)
}

/**
 * Builds the first line shared by the three generic StrategyAlert cases. A null brokerReason
 * becomes an empty string, and a non-null one is prefixed with ": ", so "Insufficient margin" is
 * inserted as ": Insufficient margin". StrategyAlert.render adds a blank line ("\n\n") and a
 * consequence sentence after it. EntryFailed and StopLossInactive fix the label to ENTRY and
 * STOP_LOSS. ProtectionInactive uses the alert's own order label both here and in its consequence
 * sentence.
 */
private fun orderFailedLine(
    order: OrderLabel,
    event: OrderEvent,
    brokerReason: String?,
    locale: Locale
): String = tf(
    "messages.alert.orderFailedLine",
    locale,
    order.render(locale),
    event.render(locale),
    brokerReason?.let { ": $it" } ?: ""
)

/** Renders a strategy alert. */
fun StrategyAlert.render(locale: Locale = I18n.locale): String = when (val alert = this) {
    is StrategyAlert.EntryFailed ->
        orderFailedLine(OrderLabel.ENTRY, alert.event, alert.brokerReason, locale) +
            "\n\n" + t("messages.alert.noPositionOpened", locale)
    is StrategyAlert.StopLossInactive ->
        orderFailedLine(OrderLabel.STOP_LOSS, alert.event, alert.brokerReason, locale) +
            "\n\n" + t("messages.alert.positionUnsecured", locale)
    is StrategyAlert.ProtectionInactive ->
        orderFailedLine(alert.order, alert.event, alert.brokerReason, locale) +
            "\n\n" + tf("messages.alert.protectionInactive", locale, alert.order.render(locale))

    // Strategy-specific alerts.
    is MmsAlert -> alert.renderMmsAlert(locale)
    is OpeningStockAlert -> alert.renderOpeningStockAlert(locale)
    is SpxIronCondorAlert -> alert.renderSpxIronCondorAlert(locale)
}
