/*
 * Keeps one observable view state for an option entry screen with four legs (long put, long call,
 * short put, short call), and connects it to a `SmartEntryStrategy`. Coroutines started in `init`
 * copy the connection flag and the strategy state into the view state. They also start or stop the
 * strategy's subscription as the connection changes, and re-resolve strikes whenever the put or
 * call list changes. Setters write user input into the state, and some of them push it straight to
 * the strategy. The place methods snapshot the state and send one order asynchronously.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.strategy.SmartEntryStrategy
import com.weldenor.trading.lot.business.strategy.SmartEntryStrategy.StrikeType
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The `SupervisorJob` is a child of `parentJob`, so cancelling the parent cancels every coroutine
 * launched here. A failing child does not cancel its siblings.
 */
@Suppress("TooManyFunctions")
private class SmartEntryController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    private val strategy = SmartEntryStrategy()
    /**
     * Holds both user input and copies of strategy data. All writes go through `update`, so
     * concurrent setters and collectors do not lose each other's changes.
     */
    val state = MutableStateFlow(SmartEntryViewState())

    init {
        launch {
            // Passing this controller as the scope ties the strategy's subscription to this
            // controller's lifetime.
            ConnectionManager.connectedState.collect {
                state.update { s -> s.copy(connected = it) }
                if (it) {
                    strategy.startSubscription(this@SmartEntryController)
                } else {
                    strategy.stopSubscription()
                }
            }
        }

        launch {
            strategy.state.collect { stratState ->
                state.update { it.copy(stratState = stratState) }
            }
        }

        // Re-resolve the put strikes whenever the available puts change.
        launch {
            // `distinctUntilChanged` restarts strike resolution only when the put list itself
            // changes, not on every strategy state emission. An empty list is skipped because
            // there is nothing to resolve against.
            strategy.state.map { it.puts }
                .distinctUntilChanged()
                .collect { puts ->
                    if (puts.isNotEmpty()) {
                        // Reads the target prices at the moment the list changes, so targets typed
                        // before any puts arrived are applied here.
                        val s = state.value
                        strategy.restartStrikeSubscription(StrikeType.LONG_PUT, s.targetPriceLongPut.toXBigNum())
                        strategy.restartStrikeSubscription(StrikeType.SHORT_PUT, s.targetPriceShortPut.toXBigNum())
                    }
                }
        }

        // Re-resolve the call strikes whenever the available calls change.
        launch {
            strategy.state.map { it.calls }
                .distinctUntilChanged()
                .collect { calls ->
                    if (calls.isNotEmpty()) {
                        val s = state.value
                        strategy.restartStrikeSubscription(StrikeType.LONG_CALL, s.targetPriceLongCall.toXBigNum())
                        strategy.restartStrikeSubscription(StrikeType.SHORT_CALL, s.targetPriceShortCall.toXBigNum())
                    }
                }
        }
    }

    /**
     * Null is stored as-is and forwarded unchanged to `placeOrder`.
     */
    fun setAccountId(value: String?) = state.update { it.copy(accountId = value) }

    fun setTransmit(value: Boolean) = state.update { it.copy(transmit = value) }

    /**
     * `invalidFields` behaves as a set of field names. Marking "qty" invalid twice leaves {qty}.
     * If nothing changes, the same instance is returned.
     */
    fun setFieldValidity(name: String, valid: Boolean) {
        state.update { s ->
            val newFields = if (valid) s.invalidFields - name else s.invalidFields + name
            if (newFields == s.invalidFields) s else s.copy(invalidFields = newFields)
        }
    }

    /**
     * The state is written first, so the put-list collector also sees the new target. Without
     * puts, the restart is deferred to that collector.
     */
    fun setTargetPriceLongPut(value: Double) {
        state.update { it.copy(targetPriceLongPut = value) }
        if (strategy.state.value.puts.isNotEmpty()) {
            strategy.restartStrikeSubscription(StrikeType.LONG_PUT, value.toXBigNum())
        }
    }
    fun setQuantityLongPut(value: Int) = state.update { it.copy(quantityLongPut = value) }
    /**
     * The state is captured before `launch`, so the order uses the values present at call time. If
     * no strike has been resolved, `checkNotNull` throws inside the coroutine, not in the caller.
     */
    fun placeLongPut() {
        val s = state.value
        launch {
            // Long legs pass null in the five slots that short legs fill with deviation,
            // take-profit, stop-loss, hard stop-loss and time exit.
            strategy.placeOrder(
                Direction.LONG, s.quantityLongPut, checkNotNull(s.longPutStrike).option, s.targetPriceLongPut,
                null, null, null, null, null, s.accountId, s.transmit
            )
        }
    }

    /**
     * Same deferral as the long put, keyed on the call list.
     */
    fun setTargetPriceLongCall(value: Double) {
        state.update { it.copy(targetPriceLongCall = value) }
        if (strategy.state.value.calls.isNotEmpty()) {
            strategy.restartStrikeSubscription(StrikeType.LONG_CALL, value.toXBigNum())
        }
    }
    fun setQuantityLongCall(value: Int) = state.update { it.copy(quantityLongCall = value) }
    fun placeLongCall() {
        val s = state.value
        launch {
            strategy.placeOrder(
                Direction.LONG, s.quantityLongCall, checkNotNull(s.longCallStrike).option, s.targetPriceLongCall,
                null, null, null, null, null, s.accountId, s.transmit
            )
        }
    }

    fun setTargetPriceShortPut(value: Double) {
        state.update { it.copy(targetPriceShortPut = value) }
        if (strategy.state.value.puts.isNotEmpty()) {
            strategy.restartStrikeSubscription(StrikeType.SHORT_PUT, value.toXBigNum())
        }
    }
    /**
     * Unlike target prices, the tolerance is forwarded even when no puts are loaded.
     */
    fun setMaxDeviationShortPut(value: Double?) {
        state.update { it.copy(maxDeviationShortPut = value) }
        strategy.setTolerance(StrikeType.SHORT_PUT, value)
    }
    fun setQuantityShortPut(value: Int) = state.update { it.copy(quantityShortPut = value) }
    fun setTpShortPut(value: Double?) = state.update { it.copy(tpShortPut = value) }
    fun setSlShortPut(value: Double?) = state.update { it.copy(slShortPut = value) }
    fun setSlHardShortPut(value: Double?) = state.update { it.copy(slHardShortPut = value) }
    fun setTimeExitShortPut(value: Duration?) = state.update { it.copy(timeExitShortPut = value) }
    /**
     * Sends every short-put risk setting as captured in the snapshot, nulls included.
     */
    fun placeShortPut() {
        val s = state.value
        launch {
            strategy.placeOrder(
                Direction.SHORT, s.quantityShortPut, checkNotNull(s.shortPutStrike).option, s.targetPriceShortPut,
                s.maxDeviationShortPut, s.tpShortPut, s.slShortPut, s.slHardShortPut, s.timeExitShortPut,
                s.accountId, s.transmit
            )
        }
    }

    fun setTargetPriceShortCall(value: Double) {
        state.update { it.copy(targetPriceShortCall = value) }
        if (strategy.state.value.calls.isNotEmpty()) {
            strategy.restartStrikeSubscription(StrikeType.SHORT_CALL, value.toXBigNum())
        }
    }
    /**
     * Forwarded immediately, whether or not calls are loaded.
     */
    fun setMaxDeviationShortCall(value: Double?) {
        state.update { it.copy(maxDeviationShortCall = value) }
        strategy.setTolerance(StrikeType.SHORT_CALL, value)
    }
    fun setQuantityShortCall(value: Int) = state.update { it.copy(quantityShortCall = value) }
    fun setTpShortCall(value: Double?) = state.update { it.copy(tpShortCall = value) }
    fun setSlShortCall(value: Double?) = state.update { it.copy(slShortCall = value) }
    fun setSlHardShortCall(value: Double?) = state.update { it.copy(slHardShortCall = value) }
    fun setTimeExitShortCall(value: Duration?) = state.update { it.copy(timeExitShortCall = value) }
    /**
     * Same snapshot-then-launch pattern as `placeShortPut`, using the short-call fields.
     */
    fun placeShortCall() {
        val s = state.value
        launch {
            strategy.placeOrder(
                Direction.SHORT, s.quantityShortCall, checkNotNull(s.shortCallStrike).option, s.targetPriceShortCall,
                s.maxDeviationShortCall, s.tpShortCall, s.slShortCall, s.slHardShortCall, s.timeExitShortCall,
                s.accountId, s.transmit
            )
        }
    }
}
