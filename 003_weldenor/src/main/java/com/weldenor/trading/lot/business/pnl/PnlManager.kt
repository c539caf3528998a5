package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.ExecutionStorage
import com.weldenor.trading.lot.common.event.EntityLoadedEvent
import com.weldenor.trading.lot.common.event.ExecutionEvent
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

// PnL calculation pipeline: reacts to execution events and to price updates
// from [PriceSharing].

object PnlManager: CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default), AppCloseable {

    /**
     * Registering in init ties the scope to the app lifecycle, so close() runs at shutdown and
     * cancels every pipeline started from this object.
     */
    init {
        AppLifecycle.register(this)
    }

    /**
     * Declared after init, so it is built once the object is registered; it is shared by all
     * subscriptions of this object.
     */
    internal val priceSharing = PriceSharing(this)

    // ═════════════════════════ Public API (observe / calculate) ═════════════════════════
    // Exposed functions for subscribing and calculating (observe / calculate).

    /** Subscribes to the PnL of a trade; executions are reloaded on every execution event. */
    fun CoroutineScope.observeTrade(tradeUuid: Uuid, currency: StateFlow<String> = MutableStateFlow("")): StateFlow<PnL> {
        // onStart emits one Unit so the first load happens at once instead of waiting for the
        // first execution event.
        val executionsFlow = executionEventsFlow()
            .onStart { emit(Unit) }
            .map { ExecutionStorage.getByTrade(tradeUuid) }

        return observe(
            executionsFlow = executionsFlow,
            currencyGlobal = currency,
        )
    }

    /** Subscribes to the PnL of a whole strategy. */
    fun CoroutineScope.observeStrategy(strategyUuid: Uuid, currency: StateFlow<String> = MutableStateFlow("")): StateFlow<PnL> {
        // Same as for trades: an initial Unit loads the executions before any event arrives.
        val executionsFlow = executionEventsFlow()
            .onStart { emit(Unit) }
            .map { ExecutionStorage.getByStrategy(strategyUuid) }

        return observe(
            executionsFlow = executionsFlow,
            currencyGlobal = currency,
        )
    }

    /**
     * Core subscription: combines [executionsFlow] with [currencyGlobal] and
     * recalculates the PnL with live prices for the latest combination.
     */
    fun CoroutineScope.observe(
        executionsFlow: Flow<List<ExecutionDB>>,
        currencyGlobal: StateFlow<String> = MutableStateFlow("")
    ): StateFlow<PnL> {
        // combine waits for both sources, so no PnL is produced until executions have loaded once;
        // a currency change re-uses the latest executions.
        val combined = combine(executionsFlow, currencyGlobal) { executions, currency -> executions to currency }

        // flatMapLatest cancels the previous PnL flow on every new combination, which runs its
        // onCompletion and releases its price subscriptions. Consumers see PnL.EMPTY until the
        // first snapshot, and sharing stops 5 s after the last subscriber leaves.
        return combined
            .flatMapLatest { (executions, currency) -> buildPnlFlow(executions, currency) }
            .stateIn(this, SharingStarted.WhileSubscribed(WHILE_SUBSCRIBED_STOP_MS), PnL.EMPTY)
    }

    /** [observe] over a fixed snapshot of executions. */
    fun CoroutineScope.observe(
        executions: List<ExecutionDB>,
        currency: StateFlow<String> = MutableStateFlow("")
    ): StateFlow<PnL> = observe(flowOf(executions), currency)

    // ─────────────────────────── Calculate ────────────────────────────
    // One-shot synchronous calculation (no network, no prices).

    /** Synchronous one-shot calculation from a list of executions (no prices). */
    fun calculate(
        executions: List<ExecutionDB>,
        currency: String = ""
    ): PnL = PnlCalculator.calculate(executions, baseCurrency = currency)

    /**
     * Synchronous one-shot calculation from a list of executions (with current
     * prices from the caller).
     */
    fun calculate(
        executions: List<ExecutionDB>,
        currentPrices: Map<Contract, XBigNum>,
        currency: String = ""
    ): PnL = PnlCalculator.calculate(
        executions = executions,
        currentPrices = currentPrices,
        baseCurrency = currency,
    )

    // ─────────────────────────── Internal pipeline construction ────────────────────────────

    private const val WHILE_SUBSCRIBED_STOP_MS = 5_000L

    /**
     * Builds the PnL flow for one set of executions: a snapshot without prices
     * first, then a new snapshot on every price update of one of its contracts.
     */
    private fun buildPnlFlow(
        executions: List<ExecutionDB>,
        currencyGlobal: String,
    ): Flow<PnL> {
        // The flow is cold: each new combination repeats the realized pass and opens its price
        // streams anew.
        return flow {
            // No executions: nothing to calculate.
            if (executions.isEmpty()) {
                // Returning here subscribes to no prices; onCompletion then releases an empty set.
                emit(PnL.EMPTY)
                return@flow
            }

            // Keeps the first execution seen per contract; its quote currency stands for every
            // execution of that contract.
            val distinct = executions
                .distinctBy { it.contract }
                .associateBy { it.contract }

            // Settlement values and quote currency per contract, used by every snapshot.
            val settlementByContract: Map<Contract, XBigNum> = executions.associate { it.contract to it.settlementPrice }
            // Unlike this map, the settlement map above keeps the last execution's settlement
            // price when a contract repeats.
            val currencyBySymbol = distinct.mapValues { (_, v) -> v.quoteAssetCurrency }

            // FIFO pass over the executions, independent of prices.
            val realized = PnlCalculator.calculateRealized(executions, baseCurrency = currencyGlobal)

            // First snapshot has no prices yet; prices are filled in as they arrive.
            val currentPrices = mutableMapOf<Contract, XBigNum>()

            // Emitted before any price arrives, so subscribers get realized values without waiting
            // on the network.
            emit(PnlCalculator.buildSnapshot(
                fifoResult = realized,
                contractFlatsPrices = currentPrices.toMap(),
                baseCurrency = currencyGlobal,
                settlementByContract = settlementByContract,
                currencyBySymbol = currencyBySymbol))

            // One price subscription per distinct contract, matching the set released in
            // onCompletion.
            val subscribed = distinct.keys

            // One price stream per contract, merged; each update refreshes the price map and re-emits.
            subscribed
                .map { contract -> BuildPnlFlowMapNotNullFlow(priceSharing.priceFlow(contract), contract) }
                .merge()
                .collect(BuildPnlFlowCollector(
                    currentPrices,
                    this,
                    realized,
                    currencyGlobal,
                    settlementByContract,
                    currencyBySymbol))
        }
            // Release the price subscriptions of these contracts when the flow ends.
            .onCompletion { priceSharing.release(executions.map { it.contract }.toSet()) }
            // Only the latest snapshot matters when prices tick fast.
            .conflate();
    }

    /**
     * With 50 ms debounce, a burst of events 10 ms apart causes a single reload 50 ms after the
     * last one.
     */
    private fun executionEventsFlow(): Flow<Unit> = EventManager
                .events
                .expandCombinedEvents()
                .filter { it is ExecutionEvent || it is EntityLoadedEvent }
                // Coalesce bursts of events.
                .debounce(EVENT_DEBOUNCE_MS)
                .map { }

    /** Debounce interval for execution events (ms). */
    private const val EVENT_DEBOUNCE_MS = 50L

    /**
     * Cancelling the scope stops every stateIn sharing and so every price subscription started
     * here.
     */
    override fun close() {
        cancel()
    }
}
