/*
 * Drives a trades pane through one state flow that holds the filter, KPIs, status, currency and
 * trade rows, and the public setters only rewrite that state. Coroutines in the init block react
 * to it. Once the filter is initialized, each change of filter, the date from nyTodayFlow or the
 * system currency loads a P&L snapshot into a results flow. Each new result or trade text filter
 * is then folded back into the state as KPIs, status and rows. The same query, currency and result
 * feed the equity curve controller, and trade state changes are written through a command.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.app.plot.equity.EquityCurveController
import com.weldenor.trading.lot.app.plot.equity.EquityCurveSource
import com.weldenor.trading.lot.app.plot.equity.keepEquityCurveUpdated
import com.weldenor.trading.lot.app.view.helper.pnlMaskedFlow
import com.weldenor.trading.lot.business.cmd.UpdateTradeCmd
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.optional.optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate

/**
 * Each coroutine runs under a SupervisorJob child of parentJob, so one failing collector does not
 * cancel its siblings, while cancelling parentJob stops all of them.
 */
internal class TradesPaneController(parentJob: Job) : CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()) {
    val equityCurveController: EquityCurveController = EquityCurveController()
    val state: MutableStateFlow<TradesPaneState> =
        MutableStateFlow(
            TradesPaneState(
                kpi = KpiState(),
                filter = FilterState.EMPTY,
                currency = PreConfiguration.state.value.systemCurrency,
                trades = TradesState(tradeFilter = null, trades = emptyList()),
                status = PnlStatus(),
            ),
        )
    /**
     * Starts as an empty result in the initial currency, so the KPI collector below emits once
     * with empty KPIs and rows before any snapshot has loaded.
     */
    private val results = MutableStateFlow(PnlResult.empty(state.value.currency))

    init {
        launch {
            pnlMaskedFlow.collect { masked ->
                state.update { it.copy(status = it.status.copy(masked = masked)) }
            }
        }
        launch {
            // Both lists are loaded from the database on the IO dispatcher and sorted by name,
            // then handed to init, which selects every entry.
            val accounts = QAccountDB().findList().sortedBy { it.name }
            val strategies = QStrategyDB().findList().sortedBy { it.name }
            init(accounts, strategies, TradeState.entries)
        }
        // distinctUntilChanged drops configuration updates that leave the system currency
        // unchanged, so they never trigger a reload; Eagerly starts sharing at once with the
        // current value.
        val systemCurrency =
            PreConfiguration.state
                .map { it.systemCurrency }
                .distinctUntilChanged()
                .stateIn(this, SharingStarted.Eagerly, PreConfiguration.state.value.systemCurrency)
        // Filtering on initialized holds back any load until init has run, so the EMPTY filter is
        // never queried. Pairing the filter with today forces a reload when the date changes.
        // distinctUntilChanged drops the many state updates, such as KPI writes, that leave both
        // unchanged.
        val queries =
            combine(state.map { it.filter }.filter { it.initialized }, nyTodayFlow()) { filter, today -> filter to today }
                .distinctUntilChanged()
        // collectLatest cancels the running load block when a newer query or currency arrives.
        launch {
            combine(queries, systemCurrency) { query, currency -> query to currency }
                .collectLatest { (query, currency) ->
                    results.value = loadPnl(query.first, query.second, currency)
                }
        }
        launch {
            // A change to the trade text filter rebuilds the rows from the cached result without
            // querying P&L again.
            combine(results, state.map { it.trades.tradeFilter }.distinctUntilChanged()) { result, tradeFilter -> result to tradeFilter }
                .collect { (result, tradeFilter) ->
                    state.update {
                        it.copy(
                            kpi = result.toKpi(),
                            status = result.toStatus().copy(masked = it.status.masked),
                            currency = result.currency,
                            trades = it.trades.copy(trades = result.toTradeRows(tradeFilter)),
                        )
                    }
                }
        }
        // The curve gets the same query and currency as the snapshot, plus that result's trade
        // keys and live flag.
        keepEquityCurveUpdated(
            controller = equityCurveController,
            source =
                combine(
                    queries,
                    systemCurrency,
                    results,
                ) { query, currency, result ->
                    EquityCurveSource(query.first.toPnlQuery(query.second), currency, result.byTrade.keys, result.toStatus().live)
                },
        )
    }

    /** One P&L snapshot of the filter's query for [today], in [currency]. */
    private suspend fun loadPnl(
        filter: FilterState,
        today: LocalDate,
        currency: String,
    ): PnlResult = PnlService.snapshot(filter.toPnlQuery(today), currency)

    /**
     * Setting initialized to true releases the query flow above; every account, strategy and state
     * starts selected.
     */
    fun init(
        accounts: List<AccountDB>,
        strategies: List<StrategyDB>,
        states: List<TradeState>,
    ) {
        state.update { s ->
            s.copy(
                filter =
                    s.filter.copy(
                        initialized = true,
                        allAccounts = accounts,
                        selectedAccount = accounts,
                        allStrategies = strategies,
                        selectedStrategies = strategies,
                        allStates = states,
                        selectedStates = states,
                    ),
            )
        }
    }

    /**
     * MutableStateFlow.update may retry the lambda on a concurrent write, so block must be free of
     * side effects.
     */
    private inline fun updateFilter(block: (FilterState) -> FilterState) {
        state.update { s -> s.copy(filter = block(s.filter)) }
    }

    fun setAccountFilter(filter: String?) = updateFilter { it.copy(accountFilter = filter) }

    fun toggleAccount(
        account: AccountDB,
        selected: Boolean,
    ) = updateFilter {
        it.copy(
            selectedAccount =
                if (selected) {
                    // Selected lists keep insertion order: plus appends the item and minus removes
                    // only its first equal occurrence.
                    it.selectedAccount + account
                } else {
                    it.selectedAccount - account
                },
        )
    }

    fun selectAllAccounts() = updateFilter { it.copy(selectedAccount = it.allAccounts) }

    fun selectNoneAccounts() = updateFilter { it.copy(selectedAccount = emptyList()) }

    fun setStrategyFilter(filter: String?) = updateFilter { it.copy(strategyFilter = filter) }

    fun toggleStrategy(
        strategy: StrategyDB,
        selected: Boolean,
    ) = updateFilter {
        it.copy(
            selectedStrategies =
                if (selected) {
                    it.selectedStrategies + strategy
                } else {
                    it.selectedStrategies - strategy
                },
        )
    }

    fun selectAllStrategies() = updateFilter { it.copy(selectedStrategies = it.allStrategies) }

    fun selectNoneStrategies() = updateFilter { it.copy(selectedStrategies = emptyList()) }

    fun setPeriod(period: TradesPeriod) =
        updateFilter { f ->
            // Switching to a custom period with no dates yet starts from the current period's range.
            val seed = period == TradesPeriod.CUSTOM && f.customFrom == null && f.customTo == null
            // Seeding uses f.periodRange, which still sees the old period, so the custom dates
            // start from the range that was on screen; a null range leaves both dates null. If
            // only one custom date is set, seed is false and both dates are kept as they are.
            val (from, to) = if (seed) f.periodRange(nyToday()) ?: (null to null) else f.customFrom to f.customTo
            f.copy(period = period, customFrom = from, customTo = to)
        }

    fun setCustomFrom(from: LocalDate?) = updateFilter { it.copy(customFrom = from) }

    fun setCustomTo(to: LocalDate?) = updateFilter { it.copy(customTo = to) }

    fun setStateFilter(filter: String?) = updateFilter { it.copy(stateFilter = filter) }

    fun toggleTradeState(
        tradeState: TradeState,
        selected: Boolean,
    ) = updateFilter {
        it.copy(
            selectedStates =
                if (selected) {
                    it.selectedStates + tradeState
                } else {
                    it.selectedStates - tradeState
                },
        )
    }

    fun selectAllTradeStates() = updateFilter { it.copy(selectedStates = it.allStates) }

    fun selectNoneTradeStates() = updateFilter { it.copy(selectedStates = emptyList()) }

    /**
     * The trade text filter lives outside FilterState, so changing it only re-filters rows and
     * triggers no reload.
     */
    fun setTradeFilter(filter: String) = state.update { s -> s.copy(trades = s.trades.copy(tradeFilter = filter)) }

    fun setTradeState(
        trade: TradeDB,
        newState: TradeState,
    ) {
        // The entity is changed in memory first and then persisted by the command. Because this
        // runs on the controller's scope, the caller returns at once and any failure goes to the
        // scope's handler.
        launch {
            trade.setState(newState)
            UpdateTradeCmd(trade = trade, state = newState.optional()).execute()
        }
    }
}
