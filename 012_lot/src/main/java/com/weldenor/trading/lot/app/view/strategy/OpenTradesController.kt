package com.weldenor.trading.lot.app.view.strategy

import io.ebean.DB
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.OrderCreatedEvent
import com.weldenor.trading.lot.business.event.OrderDeletedEvent
import com.weldenor.trading.lot.business.event.OrderUpdatedEvent
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeCreatedEvent
import com.weldenor.trading.lot.business.event.TradeDeletedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.strategy.executedQuantityByOrderRef
import com.weldenor.trading.lot.business.strategy.netPosition
import com.weldenor.trading.lot.business.strategy.openOrderIdentsInDb
import com.weldenor.trading.lot.business.strategy.smartEntryStock
import com.weldenor.trading.lot.business.strategy.smartEntryTradeStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import mu.KotlinLogging

/**
 * Geteilte Logik der "Offene Trades"-Blöcke.
 *
 * Lädt die offenen Trades je [OpenTradesSource] (nach Strategie-Ident oder per Smart-Entry-Ref)
 * als [OpenTradeRowState]-Zeilen, stellt die passende [PnlQuery] in [queryFlow] bereit und
 * wendet das zurückgelieferte [PnlResult] über [applyResult] samt [PnlQualityHint] an.
 */
internal class OpenTradesController(
    parentJob: Job?,
    private val source: OpenTradesSource,
    licensedState: StateFlow<Boolean>?,
) : CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO + catchWithLogging()) {

    /** Aktuelle Trade-Zeilen samt PnL-Hinweis. */
    val state: MutableStateFlow<OpenTradesState> = MutableStateFlow(OpenTradesState())
    /** Systemwährung aus der Vorkonfiguration. */
    internal val currencyFlow: StateFlow<String> = PreConfiguration.state.map { it.systemCurrency }
        .distinctUntilChanged()
        .stateIn(this, SharingStarted.Eagerly, PreConfiguration.state.value.systemCurrency)
    /** Feature-Gate: ohne Lizenz wird nicht geladen. Ohne übergebenes Gate gilt das globale. */
    val licensed: StateFlow<Boolean> = licensedState
        ?: LicenseManager.featureShowStrategyTradesState(this)
    /** Aktuelle Bewertungsanfrage; das Ergebnis kommt über [applyResult] zurück. */
    internal val queryFlow = MutableStateFlow<PnlQuery?>(null)
    /** Letztes Ergebnis; ein Reload wendet es sofort auf die frischen Zeilen an. */
    @Volatile internal var lastResult: PnlResult? = null

    /*
     * Währungswechsel → Neuladen · Gate-Änderung → Laden bzw. Leeren ·
     * Events werden nur bei aktivem Gate verfolgt.
     */
    init {
        launch {
            // The collector also receives the initial currency, so one reload starts at
            // construction in addition to the one from the gate.
            currencyFlow.collect { requestReload() }
        }
        launch {
            // Switching the gate on loads immediately; switching it off only empties the trade
            // list and leaves mergedPnlHint and lastResult as they are.
            licensed.collectLatest { on -> if (on) reload() else state.update { it.copy(trades = emptyList()) } }
        }
        launch {
            // collectLatest cancels the event collection as soon as the gate turns off, so events
            // are only followed while it is on. Collecting subscribes first and then runs the
            // initial load.
            licensed.collectLatest { on -> if (on) collectEvents() }
        }
    }

    /** Lädt die offenen Trades im Hintergrund neu. */
    fun requestReload() {
        launch { reload() }
    }

    /** Archiviert den Trade im Hintergrund. */
    fun archive(trade: TradeDB) {
        launch {
            // The state change is written through update() on the IO scope; the list itself is
            // refreshed only by the resulting events or a later reload.
            trade.setState(TradeState.ARCHIVED)
            DB.update(trade)
        }
    }

    /** Übernimmt ein [PnlResult]: cached es für Reloads und wendet die PnL-Werte auf die
     *  aktuellen Zeilen an. */
    internal fun applyResult(result: PnlResult) {
        lastResult = result
        // The hint is always replaced by the new result, even when the current trade list is
        // empty.
        state.update { s ->
            s.copy(
                trades = s.trades.map { row -> row.withPnl(result) },
                mergedPnlHint = PnlQualityHint.of(result.quality),
            )
        }
    }

    /**
     * Lädt beim Abonnieren sowie bei Trade- und Ausführungs-Events neu; Order- und
     * Strategie-Events lösen nur bei [OpenTradesSource.ByRef] einen Reload aus.
     */
    internal suspend fun collectEvents() {
        EventManager.events
            .onSubscription { reload() /* initialer Load */ }
            .expandCombinedEvents()
            .collect { event ->
                when (event) {
                    is TradeCreatedEvent,
                    is TradeUpdatedEvent,
                    is TradeDeletedEvent,
                    is ExecutionCreated,
                    is ExecutionUpdatedEvent,
                    is ExecutionDeletedEvent -> reload()
                    is OrderCreatedEvent,
                    is OrderUpdatedEvent,
                    is OrderDeletedEvent,
                    is StrategyUpdatedEvent -> if (source is OpenTradesSource.ByRef) reload()
                    else -> {}
                }
            }
    }

    /**
     * Lädt die offenen Trades der Quelle, sortiert sie absteigend und stößt die PnL-Bewertung
     * über [queryFlow] an. Ohne Lizenz wird die Liste geleert.
     */
    private suspend fun reload() {
        withContext(Dispatchers.IO) {
        // The gate is checked again here because a reload can be queued by requestReload or the
        // currency collector while the license is off; without this check an unlicensed view could
        // refill.
        if (!licensed.value) { state.update { it.copy(trades = emptyList()) }; return@withContext }
        try {
            val (rows, query) =
                when (val src = source) {
                    is OpenTradesSource.ByStrategyIdent -> {
                        val trades = QTradeDB()
                            .fetch("executions")
                            .state.eq(TradeState.ACTIVE)
                            .strategy.ident.eq(src.ident)
                            .findList()
                        // The query is keyed by the uuids of all strategies with this ident, not
                        // by the trades found, so it stays valid even when there are no open
                        // trades.
                        val strategyUuids = QStrategyDB().ident.eq(src.ident).findList().map { it.uuid }.toSet()
                        trades.map { t -> baseRow(t) } to openTradesQuery(source, strategyUuids)
                    }
                    is OpenTradesSource.ByRef -> {
                        // Loads orders and strategy name along with executions because refRow
                        // reads trade.orders, order accounts and trade.strategy.name for every
                        // row. Unlike the strategy branch, this keeps every non-archived trade,
                        // not only ACTIVE ones.
                        val trades = QTradeDB().fetch("executions").fetchQuery("orders").fetch("strategy", "name").ref.eq(src.ref).state.ne(TradeState.ARCHIVED).findList()
                        // Ausführungsmengen je Order-Ref einmal für alle Trades ermitteln.
                        val executed = executedQuantityByOrderRef(trades.flatMap { t -> t.getOrders().map { it.getIdent() } })
                        trades.map { t -> refRow(t, executed) } to openTradesQuery(source, trades.map { it.getUuid() }.toSet())
                    }
                }
            // Rows with a null openDate have no timestamp to rank by, so their position does not
            // come from a date.
            val sorted = rows.sortedByDescending { it.openedAt }
            state.update { s ->
                s.copy(currency = currencyFlow.value, trades = sorted.map { row -> row.withPnl(lastResult) })
            }
            // The query is published only after the rows are in state, so a result arriving
            // through applyResult finds the new rows to apply to.
            queryFlow.value = query
        } catch (ce: CancellationException) { throw ce }
          catch (e: Exception) {
            // Ladefehler sind nicht fatal: nur loggen.
            logger.error(e) { "Offene Trades ($source) nicht ladbar" }
        }
        }
    }

    /** Gemeinsame Zeilenfelder aus den Ausführungen des Trades. */
    private fun baseRow(trade: TradeDB): OpenTradeRowState {
            val execs = trade.getExecutions().toList()
            // openDate is the earliest execution timestamp and is null for a trade without
            // executions. Account and symbol names are deduplicated, for example "A, B".
            return OpenTradeRowState(trade = trade, openedAt = execs.minOfOrNull { it.getTimestamp() }, account = execs.mapNotNull { e -> e.getAccount()?.name }.distinct().joinToString(", "), symbols = execs.map { e -> e.symbol }.distinct().joinToString(", "))
    }

    /** Zeile für einen Smart-Entry-Trade ([OpenTradesSource.ByRef]): Basisfelder ergänzt um
     *  Konto, Strategie, Status, offene Orders, Netto-Position und Wertpapier. */
    private fun refRow(
            trade: TradeDB,
            executedByRef: Map<String, XBigNum>,
        ): OpenTradeRowState {
            val base = baseRow(trade)
            // Konto der ersten Order mit Konto, sonst das eindeutige Konto der Ausführungen.
            val orderAccount = trade.getOrders().firstNotNullOfOrNull { it.getAccount() }
                ?: trade.getExecutions().mapNotNull { it.getAccount()?.getAccountNbr() }.distinct().singleOrNull()
            val openOrderCount = trade.openOrderIdentsInDb(executedByRef).size
            val netPosition = trade.netPosition()
            return base.copy(
                account = base.account.ifEmpty { orderAccount?.let { AccountManager.displayName(it) }.orEmpty() },
                symbols = base.symbols.ifEmpty { trade.smartEntryStock()?.symbol.orEmpty() },
                strategyName = trade.getStrategy()?.name.orEmpty(),
                status = smartEntryTradeStatus(trade.getExecutions().isNotEmpty(), netPosition, openOrderCount),
                openOrderCount = openOrderCount,
                netPosition = netPosition,
                orderAccount = orderAccount,
                stock = trade.smartEntryStock(),
            )
        }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
