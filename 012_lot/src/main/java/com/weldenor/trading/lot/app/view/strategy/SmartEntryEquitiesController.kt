package com.weldenor.trading.lot.app.view.strategy

import mu.KotlinLogging
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.SmartEntryClosePlan
import com.weldenor.trading.lot.business.strategy.SmartEntryCloseService
import com.weldenor.trading.lot.business.strategy.SmartEntryEquitiesStrategy
import com.weldenor.trading.lot.business.strategy.TradeDirection
import com.weldenor.trading.lot.business.strategy.TradeStrategyRef
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

private val logger = KotlinLogging.logger {}

/**
 * The headless half of the "Smart Entry Aktien" (equity smart entry) surface.
 * Owns the entry form state, forwards orders to [SmartEntryEquitiesStrategy]
 * and wires the close panel to [SmartEntryCloseService].
 */
internal class SmartEntryEquitiesController(parentJob: Job) :
    CoroutineScope by (CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging())) {

    /** The entry engine that submits the order. */
    private val strategy = SmartEntryEquitiesStrategy()

    /** UI state, instantiated from the licensed max risk. */
    private val maxRiskUsdState = LicenseManager.titanSmartEntryMaxRiskUsdState(this)
    /**
     * Seeded with the licence cap's current value; later changes arrive through the collector in
     * init.
     */
    val state = MutableStateFlow(SmartEntryEquitiesState(maxRiskUsd = maxRiskUsdState.value))

    /** Carbon controlling license. */
    val carbonLicensed: StateFlow<Boolean> = LicenseManager.carbonControllingLicensedState(this)

    /** The engine's alert feed. */
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    /** Close plans prepared for the close panel. */
    internal val _closePlans = MutableSharedFlow<SmartEntryClosePlan>(extraBufferCapacity = 1)
    /**
     * With extraBufferCapacity 1, emit only suspends the plan collector once one plan is already
     * buffered for a slow subscriber.
     */
    val closePlans: SharedFlow<SmartEntryClosePlan> = _closePlans

    /** Orders or closes applied, so the trade view can reload the list. */
    private val _tradesChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * One buffered slot means repeated tryEmit calls collapse into a single pending reload signal;
     * a full buffer drops the extra ones.
     */
    val tradesChanged: SharedFlow<Unit> = _tradesChanged

    /**
     * Set from the enclosing Trade view: the open position whose close panel is
     * shown. Null while no close panel is shown.
     */
    private val closeRow = MutableStateFlow<OpenTradeRowState?>(null)

    init {
        // A null plan from the close service is not forwarded, so the panel only ever receives
        // complete plans.
        launch { SmartEntryCloseService.state.collect { close -> close.message?.let { m -> state.update { it.copy(message = m, isError = close.status is StrategyStatus.Error, isSuccess = close.status == StrategyStatus.Success) } } } }

        launch { SmartEntryCloseService.running.collect { running -> state.update { it.copy(closeRunning = running) } } }

        // tryEmit never suspends, so a slow trade view cannot hold up the close service's finished
        // stream.
        launch { SmartEntryCloseService.finished.collect { _tradesChanged.tryEmit(Unit) } }

        // Feed the shown close row into the close service; with carbon off there is no live close.
        launch {
            // Any change of licence, shown row or desks re-tracks the close service;
            // distinctUntilChanged skips identical triples and collectLatest cancels a track still
            // running for older values.
            combine(
                carbonLicensed,
                closeRow,
                ConnectionManager.desksAtActiveMarket
            ) { carbon, row, desks -> Triple(carbon, row, desks) }
                .distinctUntilChanged()
                .collectLatest { (carbon, row, desks) ->
                    trackCloseRow(if (carbon) row else null, desks)
                }
        }

        launch {
            // collectLatest cancels an unfinished reload when the licence flips again, so a stale
            // result cannot land after carbon was turned off.
            carbonLicensed.collectLatest { carbon ->
                state.update { it.copy(carbon = carbon) }
                if (carbon) reloadStrategies()
            }
        }

        // Track the licensed max-risk cap.
        launch {
            // Keeps the form cap in step with licence changes made after construction.
            maxRiskUsdState.collect { maxRisk ->
                state.update { it.copy(maxRiskUsd = maxRisk) }
            }
        }

        launch {
            // Only the engine's message is mirrored; the error and warning flags are not touched
            // here.
            strategy.state.collect { engine ->
                state.update { it.copy(message = engine.message) }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Intents
    // -----------------------------------------------------------------------

    fun setEntryPrice(value: LotTextFieldState<XBigNum>) { state.update { it.copy(entryPrice = value) } }
    fun setStopLoss(value: LotTextFieldState<XBigNum>) { state.update { it.copy(stopLoss = value) } }
    fun setRisk(value: LotTextFieldState<XBigNum>) { state.update { it.copy(risk = value) } }
    fun setDirection(value: TradeDirection) { state.update { it.copy(direction = value) } }
    fun setTransmit(value: Boolean) { state.update { it.copy(transmit = value) } }

    /**
     * Record the strategy picked in the entry form's drop-down --
     * purely a selection. The selected strategy's UUID + name is attached to the
     * submitted order as a [TradeStrategyRef].
     */
    fun setStrategy(value: StrategyChoice?) { state.update { it.copy(strategy = value) } }

    /**
     * Fetch this account's strategies off the UI thread and refresh the dropdown
     * list and selection (carbon only). Failures are logged.
     */
    internal suspend fun reloadStrategies() {
        try {
            val choices = withContext(Dispatchers.IO) { loadStrategyChoices() }

            // The carbon flag is read inside update, so a licence lost during the IO fetch leaves
            // the list untouched.
            state.update { s ->
                // Carbon off: no strategy dimension to refresh.
                if (!s.carbon) {
                    s
                } else {
                    s.copy(
                        // update the strategy list
                        strategies = choices,
                        // keep the selection only if it is still offered
                        strategy = s.strategy?.let { sel ->
                            choices.firstOrNull { it.uuid == sel.uuid }
                        }
                    )
                }
            }

        } catch (e: CancellationException) {
            // Cancellation is rethrown so collectLatest on carbonLicensed can abort a reload; only
            // real failures are logged and swallowed.
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Smart Entry Aktien: Strategien nicht ladbar" }
        }
    }

    /** The enclosing Trade view sets the open row whose close panel is shown (null to hide). */
    fun setCloseRow(row: OpenTradeRowState?) { closeRow.value = row }

    /** Shows the message that the account needed for the close is unavailable. */
    fun reportCloseAccountUnavailable() {
        state.update {
            it.copy(
                message = EquityMessage.CloseAccountUnavailable,
                isError = true,
                isSuccess = false
            )
        }
    }

    /**
     * Build the close plan for the selected open position's [trade]. [desk] is
     * the desk of the trade's own account, resolved by the view layer.
     */
    fun prepareClose(trade: TradeDB, desk: Desk) {
        // inProgress is set before the launch so the form is busy immediately; clearing it is up
        // to runPrepareClose.
        state.update { it.copy(running = true) }
        launch { prepareClose(desk, trade) }
    }

    /** Hands [plan] to [SmartEntryCloseService] for execution on [desk]. */
    fun executeClose(plan: SmartEntryClosePlan, desk: Desk) {
        SmartEntryCloseService.close(plan, desk)
    }

    /** User-confirmed symbol pick: resets the stock details and loads them for [stock]. */
    fun setStock(stock: Stock, market: Market) {
        state.update {
            it.copy(
                stock = stock,
                stockIcon = null,
                stockLongName = null,
                conversionRate = null,
                usdRate = null,
                conversionRateLoading = true,
                marketPrice = null
            )
        }
        // Details load concurrently with the price lookup below; neither waits for the other.
        launch { applyStock(stock, market) }
        // Selection-time market price; applied only while the same stock is still selected.
        launch {
            // A failing lookup yields null, and so does a missing quote within the 5-second wait,
            // so the field simply stays empty.
            val marketPrice = runCatching {
                market.prices.getStockPrice(stock, 5.seconds)?.price
            }.getOrNull()
            state.update {
                // A newer setStock may have replaced the stock while the price lookup ran; a late
                // price for the old stock is dropped instead of overwriting the new one.
                if (it.stock == stock) {
                    it.copy(marketPrice = marketPrice)
                } else {
                    it
                }
            }
        }
    }

    /** Create the entry order, forwarded to the engine.
     *  [desk] is the account's desk, resolved in the view layer. */
    fun placeOrder(desk: Desk) {
        // Set synchronously so a second click sees the busy state before the coroutine starts.
        state.update { it.copy(running = true) }

        launch {
            try {
                // A single snapshot is taken so edits made while submitting cannot mix into this
                // order.
                val s = state.value

                // Only carbon has a strategy dropdown -- with carbon off there is
                // never a strategy on the order.
                val tradeStrategy = if (s.carbon) s.strategy?.let {
                    TradeStrategyRef(
                        uuid = it.uuid,
                        name = it.name
                    )
                } else null

                // Submit-time guard: with carbon a strategy is required.
                if (s.carbon && tradeStrategy == null) {
                    // With carbon on and no strategy picked, nothing is submitted; the finally
                    // block still clears inProgress and signals tradesChanged.
                    return@launch
                }

                // stock, stopLoss and risk are force-unwrapped; a null throws here, and the
                // finally block still resets the form.
                strategy.placeOrder(
                    desk = desk,
                    stock = s.stock!!,
                    direction = s.direction,
                    entryPrice = s.entryPrice.convertedValue,
                    stopLoss = s.stopLoss.convertedValue!!,
                    risk = s.risk.convertedValue!!,
                    transmit = s.transmit,
                    ctx = this@SmartEntryEquitiesController,
                    strategy = tradeStrategy
                )
            } finally {
                // Runs on every exit, including the missing-strategy return and a failing
                // placeOrder, so the form never stays stuck in progress.
                state.update { it.copy(running = false) }

                // Tell the enclosing Trade view to reload its list.
                if (state.value.carbon) _tradesChanged.tryEmit(Unit)
            }
        }
    }

}
