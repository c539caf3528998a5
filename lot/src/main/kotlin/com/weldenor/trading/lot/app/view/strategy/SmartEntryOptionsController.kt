/*
 * Keeps the Smart Entry Options form in a state flow and wires it to a private
 * SmartEntryOptionsStrategy. Collectors started in init copy the transmit default, the chosen
 * account, the SPX licence flag and the strategy state into the form, and they run the
 * option-chain subscription for the healthy active market and chosen underlying. Whenever a chain
 * side's list changes and is non-empty, that side's strike subscriptions restart with the targets
 * entered so far; later target edits restart them directly through setTargetPrice. The place
 * functions check the state's canPlace flags, then place stores the defaults and sends the order
 * in two separate coroutines.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.SmartEntryOptionsStrategy
import com.weldenor.trading.lot.business.strategy.SmartEntryOptionsStrategy.StrikeType
import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Drives the Smart Entry Options screen: follows the active market and the chosen underlying with
 * the strategy's option-chain and strike subscriptions, keeps the leg settings in
 * [SmartEntryOptionsViewState] and places one leg at a time through the desk picked in
 * [deskSelection]. The leg settings are saved as defaults whenever an order is placed.
 */
@Suppress("TooManyFunctions")
internal class SmartEntryOptionsController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    /**
     * Owned by this controller; every chain, strike and order call goes through this one instance.
     */
    private val strategy = SmartEntryOptionsStrategy()

    /** Starts from the saved defaults, so the form shows them before any collector runs. */
    val state = MutableStateFlow(
        SmartEntryOptionsDefaultsStore.load()?.let { SmartEntryOptionsViewState().applyDefaults(it).copy(underlying = it.underlying) }
            ?: SmartEntryOptionsViewState()
    )

    /**
     * Passed straight through from the strategy, with no buffering here.
     */
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    /**
     * The getter reads activeMarket's current flow on each access; the chain collector in init
     * reads it once.
     */
    val market: StateFlow<Market?>
        get() = ConnectionManager.activeMarket.value

    /** The account saved with the defaults is preselected. */
    val deskSelection = AccountChoice(this) { SmartEntryOptionsDefaultsStore.load()?.accountId }

    init {
        // transmitReady turns true only after the saved flag has been resolved, so the form can
        // tell when the default has been applied.
        launch {
            // The saved transmit flag is offered only with the store-transmit licence.
            val transmit = presetTransmit(SmartEntryOptionsDefaultsStore.load()?.transmit)
            state.update { it.copy(transmit = transmit, transmitReady = true) }
        }

        launch {
            // accountId follows the chosen account's value and becomes null when no account is
            // chosen.
            deskSelection.chosen.collect { account -> state.update { it.copy(accountId = account?.value) } }
        }

        launch {
            // Collected in this coroutine's scope, so the licence flag stays current for the
            // controller's lifetime.
            LicenseManager.argonSmartEntrySpxAllowedState(this).collect { allowed ->
                state.update { it.copy(spxAllowed = allowed) }
            }
        }

        // The whole strategy state is mirrored, so the strikes and chains it reports reach the
        // form.
        launch {
            strategy.state.collect { strategyState ->
                state.update { it.copy(strategyState = strategyState) }
            }
        }

        // The option chain is subscribed for the chosen underlying on the healthy active market; a
        // change of either restarts it, a lost market stops it.
        launch {
            // Unhealthy markets map to null, so a market turning unhealthy acts like a lost one;
            // pairing and then distinctUntilChanged means only a real change of either part
            // triggers a restart.
            combine(
                market.map { it?.takeIf { m -> m.healthy } },
                state.map { it.underlying }.distinctUntilChanged(),
            ) { market, underlying -> market to underlying }
                .distinctUntilChanged()
                .collect { (market, underlying) ->
                    strategy.stopSubscription()
                    // connected is true for a healthy market even while no underlying is chosen
                    // yet.
                    state.update { it.copy(connected = market != null) }
                    if (market != null && underlying != null) {
                        // The old subscription was already stopped above, so at most one chain
                        // subscription is started per change; the controller is passed as the
                        // scope.
                        strategy.startSubscription(this@SmartEntryOptionsController, underlying, market)
                    }
                }
        }

        // Once the puts are loaded, the strikes nearest the entered target prices are resolved.
        launch {
            // The targets are read when the puts arrive, so prices typed while the chain was
            // loading are applied, e.g. a short-put target of 4500.0 entered early resolves as
            // soon as the list is non-empty.
            strategy.state.map { it.puts }
                .distinctUntilChanged()
                .collect { puts ->
                    if (puts.isNotEmpty()) {
                        val s = state.value
                        restartStrike(StrikeType.LONG_PUT, s.targetPriceLongPut)
                        restartStrike(StrikeType.SHORT_PUT, s.targetPriceShortPut)
                    }
                }
        }

        launch {
            // Same handling for the calls, run independently of the puts.
            strategy.state.map { it.calls }
                .distinctUntilChanged()
                .collect { calls ->
                    if (calls.isNotEmpty()) {
                        val s = state.value
                        restartStrike(StrikeType.LONG_CALL, s.targetPriceLongCall)
                        restartStrike(StrikeType.SHORT_CALL, s.targetPriceShortCall)
                    }
                }
        }
    }

    /** Without a target price the leg's strike subscription is stopped. */
    private fun restartStrike(type: StrikeType, targetPrice: Double?) {
        // Clearing a target price stops that leg's strike subscription rather than keeping a stale
        // strike.
        if (targetPrice == null) {
            strategy.stopStrikeSubscription(type)
        } else {
            // The strategy takes the target as an XBigNum.
            strategy.restartStrikeSubscription(type, targetPrice.toXBigNum())
        }
    }

    /**
     * Put types check the puts list and call types the calls list; the when covers all four strike
     * types, so it needs no else.
     */
    private fun chainLoaded(type: StrikeType): Boolean = when (type) {
        StrikeType.LONG_PUT, StrikeType.SHORT_PUT -> strategy.state.value.puts.isNotEmpty()
        StrikeType.LONG_CALL, StrikeType.SHORT_CALL -> strategy.state.value.calls.isNotEmpty()
    }

    private fun setTargetPrice(type: StrikeType, value: Double?) {
        // While the chain is still loading the collectors above apply the target once it arrives.
        if (chainLoaded(type)) restartStrike(type, value)
    }

    fun setUnderlying(value: SmartEntryUnderlying) = state.update { it.copy(underlying = value) }

    fun setTransmit(value: Boolean) = state.update { it.copy(transmit = value) }

    /**
     * E.g. with invalidFields {"a"}, marking "a" invalid again gives {"a"} + "a" = {"a"}, so the
     * state is left as it was.
     */
    fun setFieldValidity(name: String, valid: Boolean) {
        state.update { s ->
            val newFields = if (valid) s.invalidFields - name else s.invalidFields + name
            // The same instance is kept when nothing changed, so the state flow does not emit.
            if (newFields == s.invalidFields) s else s.copy(invalidFields = newFields)
        }
    }

    /**
     * The state is written first so that, if the chain is still loading, the puts collector later
     * finds this target in the state.
     */
    fun setTargetPriceLongPut(value: Double?) {
        state.update { it.copy(targetPriceLongPut = value) }
        setTargetPrice(StrikeType.LONG_PUT, value)
    }

    fun setQuantityLongPut(value: Int?) = state.update { it.copy(quantityLongPut = value) }

    fun setTargetPriceLongCall(value: Double?) {
        state.update { it.copy(targetPriceLongCall = value) }
        setTargetPrice(StrikeType.LONG_CALL, value)
    }

    fun setQuantityLongCall(value: Int?) = state.update { it.copy(quantityLongCall = value) }

    fun setTargetPriceShortPut(value: Double?) {
        state.update { it.copy(targetPriceShortPut = value) }
        setTargetPrice(StrikeType.SHORT_PUT, value)
    }

    /**
     * Unlike a target price, the tolerance goes to the strategy right away, loaded chain or not.
     */
    fun setMaxDeviationShortPut(value: Double?) {
        state.update { it.copy(maxDeviationShortPut = value) }
        strategy.setTolerance(StrikeType.SHORT_PUT, value)
    }

    /**
     * These values only go into the state; place reads them when an order is placed.
     */
    fun setQuantityShortPut(value: Int?) = state.update { it.copy(quantityShortPut = value) }
    fun setTpShortPut(value: Double?) = state.update { it.copy(tpShortPut = value) }
    fun setSlHardShortPut(value: Double?) = state.update { it.copy(slHardShortPut = value) }
    fun setTimeExitShortPut(value: Duration?) = state.update { it.copy(timeExitShortPut = value) }

    fun setTargetPriceShortCall(value: Double?) {
        state.update { it.copy(targetPriceShortCall = value) }
        setTargetPrice(StrikeType.SHORT_CALL, value)
    }

    fun setMaxDeviationShortCall(value: Double?) {
        state.update { it.copy(maxDeviationShortCall = value) }
        strategy.setTolerance(StrikeType.SHORT_CALL, value)
    }

    fun setQuantityShortCall(value: Int?) = state.update { it.copy(quantityShortCall = value) }
    fun setTpShortCall(value: Double?) = state.update { it.copy(tpShortCall = value) }
    fun setSlHardShortCall(value: Double?) = state.update { it.copy(slHardShortCall = value) }
    fun setTimeExitShortCall(value: Duration?) = state.update { it.copy(timeExitShortCall = value) }

    fun placeLongPut() {
        val s = state.value
        // Long legs pass no tolerance, take profit, stop loss or time exit.
        if (!s.canPlaceLongPut) return
        place(Direction.LONG, s.quantityLongPut, s.longPutStrike?.option, s.targetPriceLongPut, null, null, null, null)
    }

    fun placeLongCall() {
        val s = state.value
        if (!s.canPlaceLongCall) return
        place(Direction.LONG, s.quantityLongCall, s.longCallStrike?.option, s.targetPriceLongCall, null, null, null, null)
    }

    fun placeShortPut() {
        val s = state.value
        if (!s.canPlaceShortPut) return
        // Short legs pass the tolerance and all three exit settings with the order.
        place(
            Direction.SHORT, s.quantityShortPut, s.shortPutStrike?.option, s.targetPriceShortPut,
            s.maxDeviationShortPut, s.tpShortPut, s.slHardShortPut, s.timeExitShortPut,
        )
    }

    fun placeShortCall() {
        val s = state.value
        if (!s.canPlaceShortCall) return
        place(
            Direction.SHORT, s.quantityShortCall, s.shortCallStrike?.option, s.targetPriceShortCall,
            s.maxDeviationShortCall, s.tpShortCall, s.slHardShortCall, s.timeExitShortCall,
        )
    }

    /**
     * The values are taken from the state at click time. Orders go only through a healthy desk
     * with an orders handle; otherwise the click does nothing.
     */
    private fun place(
        direction: Direction,
        size: Int?,
        option: Option?,
        targetPrice: Double?,
        tolerance: Double?,
        tpPercent: Double?,
        slHardPercent: Double?,
        timeExit: Duration?,
    ) {
        // Each missing value ends the call silently and narrows the type for the order call.
        size ?: return
        option ?: return
        targetPrice ?: return
        // The desk is read at click time; without a healthy desk that has an orders handle nothing
        // is stored or placed.
        val desk = deskSelection.value.value?.takeIf { it.healthy && it.orders != null } ?: return
        // One snapshot feeds both coroutines, so the stored defaults and the order's transmit flag
        // agree.
        val s = state.value
        // Launched separately under the supervisor job, so a failure while storing does not cancel
        // the order.
        launch {
            SmartEntryOptionsDefaultsStore.store(s.toDefaults())
        }
        launch {
            // Transmit is taken from the same snapshot as the stored defaults.
            strategy.placeOrder(desk, direction, size, option, targetPrice, tolerance, tpPercent, slHardPercent, timeExit, s.transmit)
        }
    }
}
