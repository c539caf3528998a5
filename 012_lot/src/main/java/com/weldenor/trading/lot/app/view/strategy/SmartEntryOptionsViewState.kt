/*
 * Immutable UI state for a smart-entry options form that combines user-entered order parameters
 * with a SmartEntryOptionsState from the strategy layer. Derived getters read strikes, the message
 * and the status from strategyState. They then decide, for each of the four legs (long put, long
 * call, short put, short call), whether an order can be placed, what its preview lists and which
 * status fragments are shown. Nothing is cached: every getter recomputes from the constructor
 * values on each read, so updating the view means creating a changed copy.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import com.weldenor.trading.lot.business.strategy.state.OptionChainStatus
import com.weldenor.trading.lot.business.strategy.state.SmartEntryOptionsState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo
import kotlin.time.Duration

/**
 * With the defaults, connected is false, so disabled is true and status holds only NotConnected
 * until a connected copy replaces it.
 */
internal data class SmartEntryOptionsViewState(
    val accountId: String? = null,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val connected: Boolean = false,
    val underlying: SmartEntryUnderlying? = SmartEntryUnderlying.SPX,
    val spxAllowed: Boolean = true,
    val targetPriceLongPut: Double? = null,
    val quantityLongPut: Int? = null,
    val targetPriceLongCall: Double? = null,
    val quantityLongCall: Int? = null,
    val targetPriceShortPut: Double? = null,
    val maxDeviationShortPut: Double? = null,
    val quantityShortPut: Int? = null,
    val tpShortPut: Double? = null,
    val slHardShortPut: Double? = null,
    val timeExitShortPut: Duration? = null,
    val targetPriceShortCall: Double? = null,
    val maxDeviationShortCall: Double? = null,
    val quantityShortCall: Int? = null,
    val tpShortCall: Double? = null,
    val slHardShortCall: Double? = null,
    val timeExitShortCall: Duration? = null,
    val invalidFields: Set<String> = emptySet(),
    val strategyState: SmartEntryOptionsState = SmartEntryOptionsState(),
) {
    val message get() = strategyState.message
    /**
     * The check uses `is`, so any Error instance counts, whatever it carries.
     */
    val isError get() = strategyState.status is StrategyStatus.Error

    val longPutStrike get() = strategyState.longPutStrike
    val longCallStrike get() = strategyState.longCallStrike
    val shortPutStrike get() = strategyState.shortPutStrike
    val shortCallStrike get() = strategyState.shortCallStrike
    val shortPutStrikeValid get() = strategyState.shortPutStrikeValid
    val shortCallStrikeValid get() = strategyState.shortCallStrikeValid

    /**
     * A leg needs a strike, an account, a target price and a quantity, and no invalid field whose
     * name ends with the leg suffix; for example, "quantityLongPut" blocks only this leg.
     */
    val canPlaceLongPut get() = longPutStrike != null
            && accountId != null
            && targetPriceLongPut != null
            && quantityLongPut != null
            && invalidFields.none { it.endsWith("LongPut") }

    val canPlaceLongCall get() = longCallStrike != null
            && accountId != null
            && targetPriceLongCall != null
            && quantityLongCall != null
            && invalidFields.none { it.endsWith("LongCall") }

    /**
     * Short legs also need the strategy's strike validity flag; max deviation and the exit
     * settings are not required here.
     */
    val canPlaceShortPut get() = shortPutStrike != null
            && accountId != null
            && shortPutStrikeValid
            && targetPriceShortPut != null
            && quantityShortPut != null
            && invalidFields.none { it.endsWith("ShortPut") }

    val canPlaceShortCall get() = shortCallStrike != null
            && accountId != null
            && shortCallStrikeValid
            && targetPriceShortCall != null
            && quantityShortCall != null
            && invalidFields.none { it.endsWith("ShortCall") }

    /**
     * Long legs pass no exit settings, so their previews never contain more than the entry part.
     */
    val previewLongPut get() = preview(longPutStrike, quantityLongPut, sell = false)
    val previewLongCall get() = preview(longCallStrike, quantityLongCall, sell = false)
    val previewShortPut get() = preview(shortPutStrike, quantityShortPut, sell = true, tpPercent = tpShortPut, slHardPercent = slHardShortPut, timeExit = timeExitShortPut)
    val previewShortCall get() = preview(shortCallStrike, quantityShortCall, sell = true, tpPercent = tpShortCall, slHardPercent = slHardShortCall, timeExit = timeExitShortCall)

    private fun preview(
        strike: StrikeInfo?,
        quantity: Int?,
        sell: Boolean,
        tpPercent: Double? = null,
        slHardPercent: Double? = null,
        timeExit: Duration? = null,
    ): List<PreviewPart> {
        val strike = strike ?: return emptyList()
        // A quantity of zero or below gives an empty preview, even though the matching can-place
        // check only tests quantity for null.
        val quantity = quantity?.takeIf { it > 0 } ?: return emptyList()
        return buildList {
            add(PreviewPart.Entry(quantity, strike.option.symbol, sell))
            // Take-profit and stop-loss values of zero or below are left out, while a time exit is
            // added whenever it is non-null.
            tpPercent?.takeIf { it > 0.0 }?.let { add(PreviewPart.TakeProfit(it)) }
            slHardPercent?.takeIf { it > 0.0 }?.let { add(PreviewPart.StopLoss(it)) }
            // Example: with take-profit 50, stop-loss 200 and no time exit, the list is Entry,
            // TakeProfit, StopLoss; its size is 3, so OcaGroup is appended, whereas take-profit
            // alone stops at size 2 and gets no group.
            timeExit?.let { add(PreviewPart.TimeExit(it)) }
            // Entry plus at least two exit orders: the exits form one OCA group
            if (size > 2) add(PreviewPart.OcaGroup)
        }
    }

    /** The form is disabled while no healthy market is connected. */
    val disabled: Boolean get() = !connected

    /** Transmit can be changed once the saved preset was applied. */
    val transmitDisabled: Boolean get() = !transmitReady

    /** An order is being placed; no second one is started meanwhile. */
    private val placing: Boolean get() = strategyState.status == StrategyStatus.Running

    val longPutContract: String get() = longPutStrike?.option?.symbol.orEmpty()
    val longPutPrice: String get() = longPutStrike?.priceDisplay.orEmpty()
    val longPutPreview: List<PreviewPart> get() = previewLongPut
    /**
     * Each leg's button stays disabled while any order is Running, not only this leg's.
     */
    val longPutDisabled: Boolean get() = !canPlaceLongPut || placing

    val longCallContract: String get() = longCallStrike?.option?.symbol.orEmpty()
    val longCallPrice: String get() = longCallStrike?.priceDisplay.orEmpty()
    val longCallPreview: List<PreviewPart> get() = previewLongCall
    val longCallDisabled: Boolean get() = !canPlaceLongCall || placing

    val shortPutContract: String get() = shortPutStrike?.option?.symbol.orEmpty()
    val shortPutPrice: String get() = shortPutStrike?.priceDisplay.orEmpty()
    val shortPutPreview: List<PreviewPart> get() = previewShortPut
    val shortPutDisabled: Boolean get() = !canPlaceShortPut || placing

    val shortCallContract: String get() = shortCallStrike?.option?.symbol.orEmpty()
    val shortCallPrice: String get() = shortCallStrike?.priceDisplay.orEmpty()
    val shortCallPreview: List<PreviewPart> get() = previewShortCall
    val shortCallDisabled: Boolean get() = !canPlaceShortCall || placing

    sealed interface PreviewPart {
        data class Entry(val quantity: Int, val symbol: String, val sell: Boolean) : PreviewPart
        data class TakeProfit(val percent: Double) : PreviewPart
        data class StopLoss(val percent: Double) : PreviewPart
        data class TimeExit(val delay: Duration) : PreviewPart
        data object OcaGroup : PreviewPart
    }

    /**
     * While disconnected, NotConnected is the only part. Otherwise the order is underlying price,
     * option chain state, chosen strikes, then the placing indicator.
     */
    val status: List<StatusPart> get() = buildList {
        when {
            !connected -> add(StatusPart.NotConnected)
            else -> {
                // A null underlying gives an empty name, so the text starts with a space before
                // the price.
                strategyState.underlyingPrice?.let { add(StatusPart.Plain("${underlying?.name.orEmpty()} $it")) }

                when (strategyState.optionChain) {
                    OptionChainStatus.LOADING -> add(StatusPart.LoadingOptionChain)
                    OptionChainStatus.UNAVAILABLE -> add(StatusPart.OptionChainUnavailable)
                    // The count is puts plus calls combined; for example, 40 puts and 38 calls
                    // shows 78.
                    OptionChainStatus.LOADED -> add(StatusPart.OptionsLoaded(strategyState.puts.size + strategyState.calls.size))
                }

                // Legs without a strike are skipped, so only LP 4800 and SC 5100 would join as "LP
                // 4800 | SC 5100".
                val strikes = listOfNotNull(
                    strategyState.longPutStrike?.let { "LP ${it.option.strike}" },
                    strategyState.longCallStrike?.let { "LC ${it.option.strike}" },
                    strategyState.shortPutStrike?.let { "SP ${it.option.strike}" },
                    strategyState.shortCallStrike?.let { "SC ${it.option.strike}" },
                )
                // With no strike chosen, no empty strike fragment is added.
                if (strikes.isNotEmpty()) add(StatusPart.Plain(strikes.joinToString(" | ")))

                if (strategyState.status == StrategyStatus.Running) add(StatusPart.PlacingOrder)
            }
        }
    }

}
