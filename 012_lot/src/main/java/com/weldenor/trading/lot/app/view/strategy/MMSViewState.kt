/*
 * Holds the immutable UI state of one MMS strategy form, combining what the user entered with the
 * business MMSState it wraps. Computed properties turn that state into display strings, error and
 * message flags, and the canStartTrade gate, so changing any field through copy() updates them all
 * at once.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.lot.business.strategy.state.MMSState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId
import kotlinx.datetime.LocalTime

/**
 * Every field is nullable or has a default, so MMSViewState() is an empty form with quantity 1 and
 * a default MMSState. The tp/sl fields and maxSignals may stay null without blocking
 * canStartTrade.
 */
internal data class MMSViewState(
    val accountId: String? = null,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val withLong: Boolean = false,
    val quantity: Int? = 1,
    val targetPriceLongPut: Double? = null,
    val maxDeviationLongPut: Double? = null,
    val targetPriceLongCall: Double? = null,
    val maxDeviationLongCall: Double? = null,
    val targetPriceShortPut: Double? = null,
    val maxDeviationShortPut: Double? = null,
    val tpShortPut: Double? = null,
    val slShortPut: Double? = null,
    val targetPriceShortCall: Double? = null,
    val maxDeviationShortCall: Double? = null,
    val tpShortCall: Double? = null,
    val slShortCall: Double? = null,
    val direction: Direction = Direction.LONG,
    val zoneStart: Double? = null,
    val zoneEnd: Double? = null,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    val maxSignals: Int? = null,
    val piPeriod: Int? = null,
    val smaPeriod: Int? = null,
    val piLongThreshold1: Double? = null,
    val piLongThreshold2: Double? = null,
    val piLongThreshold3: Double? = null,
    val piShortThreshold1: Double? = null,
    val piShortThreshold2: Double? = null,
    val piShortThreshold3: Double? = null,
    val invalidFields: Set<String> = emptySet(),
    val strategyState: MMSState = MMSState()
) {
    val message: StrategyMessage? get() = strategyState.message
    val isError: Boolean get() = strategyState.status is StrategyStatus.Error
    /**
     * A task counts as running exactly while scheduledTaskId is set, so clearing that id is what
     * lets canStartTrade turn true again.
     */
    val taskRunning: Boolean get() = scheduledTaskId != null

    /**
     * Each display getter yields an empty string while no strike or price index is present, so the
     * view shows a blank field instead of null.
     */
    val longContractDisplay: String get() = strategyState.longStrike?.option?.symbol ?: ""
    val longPriceDisplay: String get() = strategyState.longStrike?.priceDisplay ?: ""
    val shortContractDisplay: String get() = strategyState.shortStrike?.option?.symbol ?: ""
    val shortPriceDisplay: String get() = strategyState.shortStrike?.priceDisplay ?: ""
    /**
     * Rounds to one decimal, for example 12.345 becomes "12.3", using the default locale's decimal
     * separator.
     */
    val priceIndexDisplay: String get() = strategyState.priceIndex?.let { "%.1f".format(it) } ?: ""

    val canStartTrade: Boolean
        get() {
            // The short leg is always required; its side follows the direction
            val shortOk = if (direction == Direction.LONG) {
                // With direction LONG only the put fields are checked, and the call fields are
                // ignored even if they are filled.
                targetPriceShortPut != null && maxDeviationShortPut != null
            } else {
                targetPriceShortCall != null && maxDeviationShortCall != null
            }
            // The long leg is only required when it is enabled
            val longOk = !withLong || (
                if (direction == Direction.LONG) {
                    targetPriceLongPut != null && maxDeviationLongPut != null
                } else {
                    targetPriceLongCall != null && maxDeviationLongCall != null
                }
            )
            // Every listed value must be present. For example, direction SHORT with withLong false
            // needs only the short call target and deviation among the leg fields.
            return accountId != null &&
                !taskRunning &&
                invalidFields.isEmpty() &&
                quantity != null &&
                shortOk &&
                longOk &&
                zoneStart != null &&
                zoneEnd != null &&
                startTime != null &&
                endTime != null &&
                piPeriod != null &&
                smaPeriod != null &&
                piLongThreshold1 != null &&
                piLongThreshold2 != null &&
                piLongThreshold3 != null &&
                piShortThreshold1 != null &&
                piShortThreshold2 != null &&
                piShortThreshold3 != null
        }
}
