/*
 * Decides whether the conditions for an opening put trade on the configured underlying hold right
 * now, and publishes the progress and result of that checklist through a state flow.
 * checkPreConditions runs its checks in a fixed order: spot price, weekday and time window in New
 * York time, then 30-minute candles for the opening-gap and first-candle checks. Any failing check
 * writes an Error status with a numeric code and a message, then returns at once. Passing checks
 * advance the step counter from 1 to 3. skipPreConditions jumps straight to the final step without
 * checking anything.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlin.ranges.ClosedRange
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

class ZeroDTEOpeningPut20Strategy(
    var underlying: Underlying = Stock.SPY,
    var tradingClass: String = "SPY",
    var validDays: List<DayOfWeek> =
        listOf(
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY,
        ),
    validTimeNY: ClosedRange<LocalTime> = LocalTime(10, 0)..LocalTime(10, 15),
    ibTimeNY: ClosedRange<LocalTime> = LocalTime(9, 30)..LocalTime(10, 0),
    var maxGapDown: Double = 0.02, // 2%
    var maxGapUp: Double = 0.015, // 1.5%
) {
    var validTimeNY: ClosedRange<LocalTime> = validTimeNY
    /**
     * Passes the New York range through switchTimeZone. It is read only to show the window in the
     * system default zone inside the time-window error message.
     */
    val validTimeLocal
        get() = switchTimeZone(validTimeNY, newYorkTimezone)

    var ibTimeNY: ClosedRange<LocalTime> = ibTimeNY
    val ibTimeLocal
        get() = switchTimeZone(ibTimeNY, newYorkTimezone)

    /**
     * Only this class and its module write the state; outside callers observe it through the
     * read-only view below.
     */
    internal val _state = MutableStateFlow(ChecklistStrategyState())
    val state: StateFlow<ChecklistStrategyState> = _state.asStateFlow()
    /**
     * The total number of checklist steps. A full run ends at step 3, and skipPreConditions jumps
     * to the same value.
     */
    val steps = 3

    fun skipPreConditions() {
        _state.update {
            ChecklistStrategyState(StrategyStatus.Idle, "", steps)
        }
    }

    /**
     * Every early return@coroutineScope below still passes through the finally block at the end.
     */
    suspend fun checkPreConditions() =
        coroutineScope {
            _state.update {
                // Replaces the whole state rather than copying it, so the step and message from an
                // earlier run are not carried into this one.
                ChecklistStrategyState(StrategyStatus.Running)
            }

            try {
                val underlyingPrice =
                    try {
                        // Only a missing live-data subscription is turned into a status here. Any
                        // other exception escapes, and the finally block then drops the status
                        // from Running back to Idle.
                        underlying.getPrice()
                    } catch (e: TwsMissingLiveDataSubscriptionError) {
                        _state.update {
                            it.copy(status = StrategyStatus.Error(0), message = "Keine Marktdaten für ${underlying.symbol}")
                        }

                        return@coroutineScope
                    }

                // A null result and a result with a null price are treated the same way.
                if (underlyingPrice?.price == null) {
                    _state.update {
                        it.copy(status = StrategyStatus.Error(0), message = "Kein Spotpreis für ${underlying.symbol} gefunden")
                    }

                    return@coroutineScope
                }

                // Both the weekday and the clock are read in New York time, whatever the system
                // zone is. The range is closed, so a run at exactly 10:15 still passes with the
                // default window.
                if (!validDays.contains(today(newYorkTimezone).dayOfWeek)) {
                    _state.update {
                        it.copy(status = StrategyStatus.Error(1), message = "Kein gültiger Wochentag")
                    }

                    return@coroutineScope
                }

                if (!validTimeNY.contains(now(newYorkTimezone).time)) {
                    _state.update {
                        it.copy(
                            status = StrategyStatus.Error(1),
                            message =
                                "Kein gültiges Zeitfenster $newYorkTimezone $validTimeNY" +
                                    " (${TimeZone.currentSystemDefault()}: $validTimeLocal)",
                        )
                    }

                    return@coroutineScope
                }

                _state.update {
                    it.copy(step = 1)
                }

                // Looks back four days from now. A Monday run therefore reaches the previous
                // Thursday, and the prior Friday's candles are inside the result.
                val candles30min4days =
                    ContractManager
                        .getOHLCCandles(
                            underlying,
                            now().minus(4.days),
                            now(),
                            30.minutes,
                            true,
                        ).toList()

                // The opening candle is matched by an exact start instant of 9:30 today in New
                // York. If that candle is not in the list, the result is null.
                val candle9_30_10_00 = candles30min4days.find { it.start == today(newYorkTimezone).atTime(9, 30).toInstant(newYorkTimezone) }
                // Takes whatever candle comes just before the opening one in the returned list. If
                // the opening candle is first, getOrNull(-1) yields null.
                val lastCandleBefore = candle9_30_10_00?.let { candles30min4days.getOrNull(candles30min4days.indexOf(it) - 1) }

                if (candle9_30_10_00 == null || lastCandleBefore == null) {
                    _state.update {
                        it.copy(
                            status = StrategyStatus.Error(2),
                            message = "Keine historischen Daten verfügbar",
                        )
                    }

                    return@coroutineScope
                }

                // Gives the gap down as a fraction of the previous close. Example: close 400, open
                // 392 gives (400 - 392) / 400 = 0.02, which passes at the default limit of 0.02. A
                // gap up makes this value negative, so it always passes this test.
                val gapDownIsValid = lastCandleBefore.close != null && candle9_30_10_00.open != null &&
                    ((lastCandleBefore.close!!.toDouble() - candle9_30_10_00.open!!.toDouble()) / lastCandleBefore.close!!.toDouble()) <= maxGapDown

                if (!gapDownIsValid) {
                    _state.update {
                        it.copy(
                            status = StrategyStatus.Error(2),
                            message = "Vortages Gap down > ${"%.1f".format(maxGapDown * 100)}%",
                        )
                    }

                    return@coroutineScope
                }

                // Mirrors the gap-down check with the sign reversed. Example: close 400, open 406
                // gives 6 / 400 = 0.015, which still passes the default limit of 0.015.
                val gapUpIsValid = lastCandleBefore.close != null && candle9_30_10_00.open != null &&
                    ((candle9_30_10_00.open!!.toDouble() - lastCandleBefore.close!!.toDouble()) / lastCandleBefore.close!!.toDouble()) <= maxGapUp
                if (!gapUpIsValid) {
                    _state.update {
                        it.copy(
                            status = StrategyStatus.Error(2),
                            message = "Vortages Gap up > ${"%.1f".format(maxGapUp * 100)}%",
                        )
                    }

                    return@coroutineScope
                }

                _state.update {
                    it.copy(step = 2)
                }

                // The opening candle must close strictly above its open, so a candle that closes
                // equal to its open fails. The check always uses the candle starting at 9:30;
                // ibTimeNY and ibTimeLocal appear only in the message.
                if (candle9_30_10_00.close == null || candle9_30_10_00.open == null || candle9_30_10_00.close!! <= candle9_30_10_00.open!!) {
                    _state.update {
                        it.copy(
                            status = StrategyStatus.Error(3),
                            message =
                                "Initial Balance $newYorkTimezone ${ibTimeNY.start}-${ibTimeNY.endInclusive}" +
                                    " (${TimeZone.currentSystemDefault()}: ${ibTimeLocal.start}-${ibTimeLocal.endInclusive}) nicht positiv",
                        )
                    }

                    return@coroutineScope
                }

                _state.update {
                    // Success leaves the status Idle at the last step, which is the same end state
                    // that skipPreConditions produces.
                    it.copy(step = 3, status = StrategyStatus.Idle, message = "PreCheck erfolgreich. Trade kann eröffnet werden.")
                }
            } finally {
                // Only a run still marked Running is reset. Error states and the success state set
                // above are left as they are.
                if (_state.value.status == StrategyStatus.Running) {
                    _state.update { it.copy(status = StrategyStatus.Idle) }
                }
            }
        }

    suspend fun placeOrder(
        size: Int,
        accountId: String?,
        transmit: Boolean,
        saveTrade: Boolean,
    ) = coroutineScope {
    }

    companion object {
        private const val STRATEGY_NAME = "Opening Put 2.0"
        private const val STRATEGY_IDENT = "opening_put_2_0"
        private const val TRADE_NAME = "OP SPY"
    }
}
