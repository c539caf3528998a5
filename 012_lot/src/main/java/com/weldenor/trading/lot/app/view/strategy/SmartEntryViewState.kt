/*
 * Immutable UI state for a smart-entry options screen. It holds order settings for each side:
 * target price and quantity for long and short puts and calls, plus deviation, take-profit,
 * stop-loss, hard stop and time exit for the short sides. It also holds a set of invalid field
 * names and the business-layer SmartEntryState. Derived getters read strikes, message and error
 * status straight from that state, combine them with the settings to decide whether each side can
 * be placed, and build a one-line status text.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.SmartEntryState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class SmartEntryViewState(
    val accountId: String? = null,
    val transmit: Boolean = false,
    val connected: Boolean = false,
    // Per-side settings – Long Put
    val targetPriceLongPut: Double = 0.05,
    val quantityLongPut: Int = 1,
    // Per-side settings – Long Call
    val targetPriceLongCall: Double = 0.05,
    val quantityLongCall: Int = 1,
    // Per-side settings – Short Put
    val targetPriceShortPut: Double = 1.5,
    val maxDeviationShortPut: Double? = null,
    val quantityShortPut: Int = 1,
    val tpShortPut: Double? = 0.6,
    val slShortPut: Double? = 0.6,
    val slHardShortPut: Double? = 0.7,
    val timeExitShortPut: Duration? = 1.toDuration(DurationUnit.HOURS),
    // Per-side settings – Short Call
    val targetPriceShortCall: Double = 1.5,
    val maxDeviationShortCall: Double? = null,
    val quantityShortCall: Int = 1,
    val tpShortCall: Double? = 0.6,
    val slShortCall: Double? = 0.6,
    val slHardShortCall: Double? = 0.7,
    val timeExitShortCall: Duration? = 1.toDuration(DurationUnit.HOURS),
    val invalidFields: Set<String> = emptySet(),
    val strategyState: SmartEntryState = SmartEntryState()
) {
    val message: String get() = strategyState.message
    /**
     * True only for the Error status; any other status, including Running, counts as no error.
     */
    val isError: Boolean get() = strategyState.status is StrategyStatus.Error

    val longPutStrike get() = strategyState.longPutStrike
    val longCallStrike get() = strategyState.longCallStrike
    val shortPutStrike get() = strategyState.shortPutStrike
    val shortCallStrike get() = strategyState.shortCallStrike
    val shortPutStrikeValid get() = strategyState.shortPutStrikeValid
    val shortCallStrikeValid get() = strategyState.shortCallStrikeValid

    // Whether an order can be placed for each side
    val canPlaceLongPut: Boolean
        get() = longPutStrike != null && accountId != null && invalidFields.none { it.endsWith("LongPut") }
    /**
     * A side is blocked when any invalid field name ends with its suffix, so "quantityShortPut"
     * blocks ShortPut but not LongPut.
     */
    val canPlaceLongCall: Boolean
        get() = longCallStrike != null && accountId != null && invalidFields.none { it.endsWith("LongCall") }
    /**
     * Short sides also need the validity flag for their strike from the strategy state, besides a
     * strike and an account.
     */
    val canPlaceShortPut: Boolean
        get() = shortPutStrike != null && accountId != null && shortPutStrikeValid && invalidFields.none { it.endsWith("ShortPut") }
    val canPlaceShortCall: Boolean
        get() = shortCallStrike != null && accountId != null && shortCallStrikeValid && invalidFields.none { it.endsWith("ShortCall") }

    /**
     * When disconnected, only the disconnection notice shows; otherwise, with 10 puts, 12 calls
     * and only a long put chosen, the result reads "SPX <price> • 22 Optionen geladen • LP
     * <strike>", and the SPX part is left out when there is no price.
     */
    val statusText: String
        get() = buildList {
            if (!connected) {
                add("Nicht verbunden")
            } else {
                strategyState.spxPrice?.let { add("SPX $it") }
                // The count needs both chains non-empty; if either is empty, the loading text
                // shows instead.
                if (strategyState.puts.isNotEmpty() && strategyState.calls.isNotEmpty()) {
                    add("${strategyState.puts.size + strategyState.calls.size} Optionen geladen")
                } else {
                    add("Lade Optionskette…")
                }
                val strikes = listOfNotNull(
                    strategyState.longPutStrike?.let { "LP ${it.option.strike}" },
                    strategyState.longCallStrike?.let { "LC ${it.option.strike}" },
                    strategyState.shortPutStrike?.let { "SP ${it.option.strike}" },
                    strategyState.shortCallStrike?.let { "SC ${it.option.strike}" }
                )
                // With no strike chosen, the segment is omitted rather than left empty.
                if (strikes.isNotEmpty()) add(strikes.joinToString(" | "))
                if (strategyState.status == StrategyStatus.Running) add("Order wird platziert…")
            }
        }.joinToString(" • ")
}
