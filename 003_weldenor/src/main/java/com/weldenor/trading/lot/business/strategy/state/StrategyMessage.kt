/*
 * Defines a closed set of strategy messages whose variants carry typed parameters (strings,
 * numbers, flags, enums, order labels) instead of rendered text. Raw is the exception and carries
 * final text. Because the interface is sealed, a when over StrategyMessage with no else branch
 * must name every variant, so adding a variant breaks each such when until it handles the new
 * case. Parameterless variants are data objects, each a single instance, while data classes
 * compare by field values, so two messages with equal parameters are equal.
 */
package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.common.contract.OrderFeature

/**
 * Typed strategy message produced by the domain layer.
 *
 * Messages carry typed parameters (plain strings, numbers, enums) instead of rendered text.
 * [Raw] carries a string that is shown as it is.
 */
sealed interface StrategyMessage {

    // ── Engine progress messages ──────────────────────────────────────────────

    data object StartingPrecheck : StrategyMessage
    /**
     * The plural flag only chooses between singular and plural wording; no count is carried.
     */
    data class DeterminingContracts(val plural: Boolean) : StrategyMessage
    data object LoadingOptionChain : StrategyMessage
    data object LoadingUnderlyingPrice : StrategyMessage
    data class LoadingComboPrice(val symbol: String) : StrategyMessage
    data object PlacingOrder : StrategyMessage
    data object AwaitingFillForReadjustment : StrategyMessage
    /**
     * attempt and maxAttempts are not checked against each other here; spread defaults to true, so
     * callers that omit it get true.
     */
    data class SpreadRetry(val attempt: Int, val maxAttempts: Int, val spread: Boolean = true) : StrategyMessage
    data object PrecheckSuccess : StrategyMessage
    /**
     * steps lists the checklist keys of the failed steps; the type also accepts an empty list.
     */
    data class PrecheckFailed(val steps: List<ChecklistStepKey>) : StrategyMessage
    data object PreconditionsNotMet : StrategyMessage
    data object CanPlaceTrade : StrategyMessage
    /**
     * The two flags are independent; awaitingReadjustment defaults to false, so a call passing
     * only manualConfirm gets false.
     */
    data class OrderTransmitted(val manualConfirm: Boolean, val awaitingReadjustment: Boolean = false) : StrategyMessage
    data object TradeSetupFinished : StrategyMessage
    data object StopLossReadjusted : StrategyMessage
    data object NoStopLossAdjustmentNeeded : StrategyMessage
    data class OrderReadjusted(val order: OrderLabel) : StrategyMessage
    data class NoAdjustmentNeeded(val order: OrderLabel) : StrategyMessage
    /**
     * previousSymbol stays null unless the caller supplies the symbol that was replaced.
     */
    data class ContractChanged(val symbol: String, val plural: Boolean, val previousSymbol: String? = null) : StrategyMessage

    // ── Trading errors ────────────────────────────────────────────────────────

    data class InvalidQuantity(val size: Int) : StrategyMessage
    data class QuantityLimitExceeded(val max: Int) : StrategyMessage
    data object ExecutionFailed : StrategyMessage

    // ── Order-creation failure reasons ────────────────────────────────────────

    data object MarketDataSubscriptionRequired : StrategyMessage
    data object AccountNotTradable : StrategyMessage
    data object DelayedMarketDataNotEnabled : StrategyMessage
    /**
     * detail may be null when no further text accompanies the feature.
     */
    data class OrderNotSupported(val feature: OrderFeature, val detail: String?) : StrategyMessage
    /**
     * options defaults to false, so a call with only symbol builds the plain variant.
     */
    data class NoMarketData(val symbol: String, val options: Boolean = false) : StrategyMessage
    data class NoSpotPrice(val symbol: String) : StrategyMessage
    data object NoHistoricalData : StrategyMessage
    data object NoCandlePrices : StrategyMessage
    data object SessionNotOpened : StrategyMessage

    // ── Option selection messages ─────────────────────────────────────────────

    data object NoMidPrice : StrategyMessage
    data class NoExpirationFound(val dte: Int) : StrategyMessage
    /**
     * The delta bounds are Doubles kept as given, with no ordering check; right is optional and
     * null by default.
     */
    data class NoOptionInDeltaRange(val deltaFrom: Double, val deltaTo: Double, val right: String? = null) : StrategyMessage
    /**
     * Unlike the delta bounds above, these price bounds arrive as strings that the caller has
     * already formatted.
     */
    data class NoOptionInPriceRange(val from: String, val to: String) : StrategyMessage
    data class NoLongStrikeFound(val pointsBelow: Int, val shortStrike: String) : StrategyMessage
    data object NoLongPutForPremium : StrategyMessage
    data object EntryOrderNotTransmitted : StrategyMessage

    // ── Schedule / window messages ────────────────────────────────────────────

    data object InvalidWeekday : StrategyMessage
    /** Current time is outside the allowed window. [localTime] is pre-formatted by the caller. */
    data class OutsideTimeWindow(
        val timezone: String,
        val window: String,
        val localTimezone: String,
        val localTime: String,
    ) : StrategyMessage
    data object WeekdayTimeWindowOk : StrategyMessage

    // ── RoC / market-condition messages ───────────────────────────────────────

    data class MarketConditionMet(val met: Boolean) : StrategyMessage
    data object MarketConditionUndecided : StrategyMessage
    /**
     * Both percentages are pre-formatted strings; failedAbove is separate from ok and defaults to
     * false, so the caller must set it explicitly.
     */
    data class RocCheck(
        val label: String,
        val valuePercent: String,
        val thresholdPercent: String,
        val ok: Boolean,
        val failedAbove: Boolean = false,
    ) : StrategyMessage
    data class GapCheck(val valuePercent: String, val thresholdPercent: String, val ok: Boolean) : StrategyMessage

    // ── Adjustment messages ───────────────────────────────────────────────────
    data class ContractConfirmed(val symbol: String) : StrategyMessage
    data class NewContracts(val symbol: String, val plural: Boolean) : StrategyMessage

    // ── Order failure messages ────────────────────────────────────────────────
    /** [order] was rejected by the broker; [brokerReason] is the broker's text, if any. */
    data class OrderRejected(val order: OrderLabel, val brokerReason: String?) : StrategyMessage
    data class OrderCancelled(val order: OrderLabel) : StrategyMessage
    data class OrderNotFound(val order: OrderLabel) : StrategyMessage
    /** Broker returned an order in an unexpected [state]. */
    data class UnexpectedOrderState(val order: OrderLabel, val state: String) : StrategyMessage
    /**
     * brokerReason is required here, whereas OrderRejected accepts null.
     */
    data class ContractNotFound(val contractDescription: String, val brokerReason: String) : StrategyMessage

    // ── Free text ─────────────────────────────────────────────────────────────
    /** Message whose [text] is shown as it is. */
    data class Raw(val text: String) : StrategyMessage
}
