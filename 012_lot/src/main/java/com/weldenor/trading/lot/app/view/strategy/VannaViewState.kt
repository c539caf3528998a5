/*
 * Holds the immutable UI state of the Vanna strategy screen: the form inputs with their defaults,
 * connection and scheduling flags, names of invalid fields, and the latest VannaState from the
 * business layer. The computed getters turn that strategy state into display strings and flags, so
 * the view reads only this object. Changes are made by producing new instances with the data class
 * copy().
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.VannaState
import com.weldenor.trading.lot.common.task.TaskId
import kotlinx.datetime.LocalTime

/**
 * Zone, times, periods and thresholds are nullable so a cleared field can be held. canStartTrade
 * blocks on any of them being null, but not on a null tpShortPut, slShortPut, tpShortCall or
 * slShortCall.
 */
data class VannaViewState(
    val accountId: String? = null,

    val transmit: Boolean = false,
    val connected: Boolean = false,
    val scheduledTaskId: TaskId? = null,

    val withLong: Boolean = false,
    val quantity: Int = 1,

    val targetPriceLongPut: Double = 0.05,
    val maxDeviationLongPut: Double = 25.0,

    val targetPriceLongCall: Double = 0.05,
    val maxDeviationLongCall: Double = 25.0,

    val targetPriceShortPut: Double = 1.5,
    val maxDeviationShortPut: Double = 25.0,

    val tpShortPut: Double? = 0.6,
    val slShortPut: Double? = 0.7,

    val targetPriceShortCall: Double = 1.5,
    val maxDeviationShortCall: Double = 25.0,
    val tpShortCall: Double? = 0.6,
    val slShortCall: Double? = 0.7,


    val direction: Direction = Direction.LONG,
    val zoneStart: Double? = null,
    val zoneEnd: Double? = null,
    val startTime: LocalTime? = LocalTime(14, 0),
    val endTime: LocalTime? = LocalTime(15, 0),

    val piPeriod: Int? = 60,
    val smaPeriod: Int? = 8,

    val piLongThreshold1: Double? = 50.0,
    val piLongThreshold2: Double? = 5.0,
    val piLongThreshold3: Double? = 10.0,

    val piShortThreshold1: Double? = 50.0,
    val piShortThreshold2: Double? = 95.0,
    val piShortThreshold3: Double? = 90.0,


    val invalidFields: Set<String> = emptySet(),

    val strategyState: VannaState = VannaState()
) {
    val message: String get() = strategyState.message
    /**
     * The `is` check matches any Error status, whatever its message.
     */
    val isError: Boolean get() = strategyState.status is StrategyStatus.Error
    /**
     * The scheduled task id is the only running flag, so clearing it is what marks the task as
     * stopped.
     */
    val taskRunning: Boolean get() = scheduledTaskId != null


    /**
     * Each display getter falls back to an empty string when the strike or its option is missing,
     * so the view never shows "null".
     */
    val longContractDisplay: String get() = strategyState.longStrike?.option?.symbol ?: ""
    val longPriceDisplay: String get() = strategyState.longStrike?.priceDisplay ?: ""
    val shortContractDisplay: String get() = strategyState.shortStrike?.option?.symbol ?: ""
    val shortPriceDisplay: String get() = strategyState.shortStrike?.priceDisplay ?: ""
    /**
     * Formats to one decimal, so 57.349 becomes "57.3". The default locale sets the decimal
     * separator.
     */
    val priceIndexDisplay: String get() = strategyState.priceIndex?.let { "%.1f".format(it) } ?: ""

    // A trade may only start with an account, no running task, valid input and every zone/time/indicator field set.
    val canStartTrade: Boolean
        get() = accountId != null
                && !taskRunning
                && invalidFields.isEmpty()
                && zoneStart != null
                && zoneEnd != null
                && startTime != null
                && endTime != null
                && piPeriod != null
                && smaPeriod != null
                && piLongThreshold1 != null
                && piLongThreshold2 != null
                && piLongThreshold3 != null
                && piShortThreshold1 != null
                && piShortThreshold2 != null
                && piShortThreshold3 != null
}
