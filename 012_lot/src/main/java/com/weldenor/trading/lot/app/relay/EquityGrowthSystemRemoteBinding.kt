/*
 * Exposes the EquityGrowthSystem strategy to a remote caller: it builds the option form, previews
 * what would change and runs the chosen changes. A preview fetches folios from the folio server
 * with the license key and merges those for the account. It loads the broker side from the local
 * DB or from live TWS and reconciles the two into rows of actions, each tagged with an ID derived
 * from its content. Activation repeats that reconciliation, keeps only actions whose IDs the
 * caller selected, and runs them on a fresh strategy in this object's IO scope. That strategy's
 * state is mirrored into one shared status flow. The mutex serialises activate and deactivate
 * around the single run job; preview and describe run without it.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemAction
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemRow
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemStrategy
import com.weldenor.trading.lot.business.strategy.TitanDbSource
import com.weldenor.trading.lot.business.strategy.TitanOrderType
import com.weldenor.trading.lot.business.strategy.TitanTwsOrder
import com.weldenor.trading.lot.business.strategy.TitanTwsPosition
import com.weldenor.trading.lot.business.strategy.reconcile
import com.weldenor.trading.lot.business.strategy.state.EquityGrowthSystemStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.TitanOrderStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.AccountRef
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemOptions
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemParams
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemPreview
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemPreviewAction
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemResult
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemResultState
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemSource
import com.weldenor.trading.lot.relayclient.model.EquityGrowthSystemStatus
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry
import com.weldenor.trading.lot.titan.FolioButlerClient
import com.weldenor.trading.lot.titan.FolioRequestException
import com.weldenor.trading.lot.titan.common.Folio
import com.weldenor.trading.lot.titan.common.Order

import java.util.HashMap
import java.util.LinkedHashMap

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonObject

import mu.KotlinLogging

/**
 * Desktop [RemoteStrategyBinding] for the EquityGrowthSystem strategy.
 *
 *  - [describe]: available accounts + prefill from the last‑used
 *    [EquityGrowthSystemDefaultsStore];
 *  - [preview]: fetches the folios from the Signal Server and reconciles
 *    them against the TWS positions + open orders (or the local DB strategy
 *    for the account) without execution;
 *  - [activate]: re‑computes the reconciliation and executes the actions
 *    the user selected in the preview.
 */
object EquityGrowthSystemRemoteBinding : RemoteStrategyBinding, CoroutineScope by kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO + catchWithLogging()
) {
    override val entry: StrategyEntry<EquityGrowthSystemParams, EquityGrowthSystemOptions, EquityGrowthSystemStatus> =
        LotStrategies.EQUITY_GROWTH_SYSTEM

    /** Whether the license permits the EquityGrowthSystem strategy. */
    override val licensed: StateFlow<Boolean> = LicenseManager.titanEgsLicensedStateState()

    private val logger = KotlinLogging.logger {}

    /**
     * Single published status, starting INACTIVE; it is written by activate, by the collector and
     * run job that activate launches, and by deactivate.
     */
    private val statusFlow = MutableStateFlow(
        EquityGrowthSystemStatus(StrategyPhase.INACTIVE)
    )
    /**
     * Read-only view of the same flow, so callers cannot write it.
     */
    override val status: StateFlow<EquityGrowthSystemStatus> get() = statusFlow

    /**
     * Guards the check-then-replace of runJob so two activations, or an activation racing a
     * deactivation, cannot interleave.
     */
    private val mutex = Mutex()
    /**
     * Job of the latest run; null before the first activation, and afterwards it keeps pointing at
     * a finished job, whose isActive is false, so a new activation may proceed.
     */
    private var runJob: Job? = null

    /** Global capital ceiling (ten times the norm capital) as a wire [Decimal]. */
    val maxCapital: Decimal = (
        EquityGrowthSystemStrategy.NORM_CAPITAL * 10.toXBigNum()
    ).toWireDecimal() ?: Decimal("250000")

    /**
     * Delegates to currentOptions and casts; no example params and no data rows are offered.
     */
    override suspend fun describe(): StrategyDescription<*, *> {
        val options = currentOptions() as EquityGrowthSystemOptions
        return StrategyDescription(
            paramsExample = null,
            dataRows = emptyList(),
            currentOptions = options,
        )
    }

    /** Account refs from the Desktop's TWS plus the last‑used
     *  [EquityGrowthSystemDefaults] as prefill; falls back to the strategy's
     *  stored capital, then to [EquityGrowthSystemStrategy.NORM_CAPITAL]. */
    override suspend fun currentOptions(): StrategyOptions {
        // Each account string serves as both the ID and the display name of its AccountRef.
        val accounts = ConnectionManager.accounts.toList().map { AccountRef(AccountId(it), it, null) }
        val defaults = EquityGrowthSystemDefaultsStore.load()
        // Prefill order: the last saved defaults, then the capital stored on the strategy returned
        // by findOrCreateTitanStrategy, then NORM_CAPITAL.
        val prefillCapital = defaults?.capital
            ?: EquityGrowthSystemStrategy.getCapital(EquityGrowthSystemStrategy.findOrCreateTitanStrategy())
            ?: EquityGrowthSystemStrategy.NORM_CAPITAL
        // The maximum is recomputed on every call, so a changed license cap shows up in the next
        // options.
        return EquityGrowthSystemOptions(
            accounts = accounts,
            prefillCapital = prefillCapital.toWireDecimal(),
            maxCapital = effectiveMaxCapital(),
            generatedAt = Clock.System.now(),
            priceCacheAgeSeconds = null,
        )
    }

    /** The lower of the global ceiling and the license cap, as a wire [Decimal]. */
    private fun effectiveMaxCapital(): Decimal {
        val globalCeiling = EquityGrowthSystemStrategy.NORM_CAPITAL * 10.toXBigNum()
        val licenseCap = LicenseManager.titanEgsMaxCapitalState(this).value
        // A license cap can only lower the ceiling, and null means no license limit; with ceiling
        // 10×N, a cap of 3×N gives 3×N while a cap of 12×N gives 10×N.
        val effective = if (licenseCap == null || licenseCap >= globalCeiling) globalCeiling else licenseCap
        // If conversion yields null, the precomputed maxCapital is used.
        return effective.toWireDecimal() ?: maxCapital
    }

    /**
     * Read-only: it loads and reconciles fresh data on each call and places no orders, so two
     * previews can differ if the broker state moved.
     */
    override suspend fun preview(params: StrategyParams): JsonObject {
        val p = params as EquityGrowthSystemParams
        val rows = computeReconciliation(p)
        // The IDs assigned here are what the caller sends back as selectedActionIds, so activate
        // must derive them identically.
        val actions = identify(rows).map { toPreviewAction(it) }
        val preview = EquityGrowthSystemPreview(
            actions = actions,
            message = if (actions.isEmpty()) "Nichts zu tun — alles synchron." else null,
            generatedAt = Clock.System.now(),
        )
        // Returned as a raw JSON object encoded with lotJson, not as the typed preview.
        return lotJson.encodeToJsonElement(EquityGrowthSystemPreview.serializer(), preview).jsonObject
    }

    /**
     * Checks run in order (running job, connection, capital, selection, staleness) before anything
     * is launched.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        val p = params as EquityGrowthSystemParams
        // A live run is reported with the current status instead of starting a second one.
        if (runJob?.isActive == true) return TransitionResult.AlreadyInTargetState(statusFlow.value)
        if (!ConnectionManager.connectedState.value) {
            return TransitionResult.Rejected(
                "Der Desktop hat keine TWS-Verbindung — Ausführung nicht möglich."
            )
        }
        // Fail-loud: globale Obergrenze oder Lizenz-Obergrenze.
        val capitalError = EquityGrowthSystemStrategy.capitalLimitError(
            p.capital.toDouble().toXBigNum(),
            LicenseManager.titanEgsMaxCapitalState(this).value
        )
        // Rejects cleanly here; computeReconciliation repeats the same check but throws instead.
        if (capitalError != null) return TransitionResult.Rejected(capitalError)

        // Nur die vom Nutzer angehakten Aktionen (ID-Set aus der Vorschau).
        val selected = p.selectedActionIds.toSet()
        // An empty selection is rejected before any data is loaded.
        if (selected.isEmpty()) return TransitionResult.Rejected("Keine Aktionen ausgewählt.")
        // Reconciles again from scratch; selected IDs only match if the same actions appear in the
        // same order as in the preview, because duplicate suffixes depend on position. Unknown IDs
        // are silently ignored, and if none match, the preview counts as stale.
        val chosen = identify(computeReconciliation(p)).filter { it.id in selected }
        if (chosen.isEmpty()) {
            return TransitionResult.Rejected(
                "Vorschau veraltet — bitte neu laden (Aktionen nicht mehr vorhanden)."
            )
        }
        // Regroups the chosen actions under their rows in first-seen order, with each row holding
        // only its selected actions.
        val rows = chosen.groupBy { it.row }
            .map { (row, acts) -> row.copy(actions = acts.map { it.action }) }

        // Marks ACTIVATING and records since, which project later carries over unchanged.
        statusFlow.update {
            EquityGrowthSystemStatus(StrategyPhase.ACTIVATING, params, Clock.System.now(), "Führe Abgleich aus …")
        }
        // A new strategy instance per activation, so no state from a previous run leaks in.
        val strategy = EquityGrowthSystemStrategy()
        // Started before the run so every state emitted during execution reaches statusFlow.
        val collector = launch {
            strategy.state.collect { state -> statusFlow.value = project(state, p) }
        }
        // Runs in this object's supervised scope, so a failure does not cancel the scope itself.
        // The finally block stops the collector whether the run completes, throws or is cancelled.
        runJob = launch {
            try {
                strategy.run(rows)
            } finally {
                collector.cancel()
            }
            // Publishes the final state after the collector is gone; this is reached only when run
            // returns normally.
            statusFlow.value = project(strategy.state.value, p)
        }
        logger.info { "Titan remote ausgeführt: ${rows.sumOf { it.actions.size }} Aktionen" }
        // Returns at once while the run continues in the background; the status returned is
        // whatever statusFlow holds at that moment.
        return TransitionResult.Applied(statusFlow.value)
    }

    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        val job = runJob
        // Nothing running (never started or already finished) counts as already inactive.
        if (job == null || !job.isActive) return TransitionResult.AlreadyInTargetState(statusFlow.value)
        // Cancellation is cooperative and not awaited; the run's finally block still cancels the
        // collector.
        job.cancel()
        // copy keeps params, since and orderResults from the last projection and changes only
        // phase and message.
        statusFlow.update { it.copy(phase = StrategyPhase.INACTIVE, message = "Ausführung abgebrochen.") }
        return TransitionResult.Applied(statusFlow.value)
    }

    /**
     * Translates the strategy's internal state into the wire status after every emission and once
     * at the end.
     */
    private fun project(
        state: EquityGrowthSystemStrategyState,
        params: EquityGrowthSystemParams,
    ): EquityGrowthSystemStatus {
        // Only an error status maps to ERROR; every other status, including one after the run
        // finished, maps to ACTIVE.
        val phase = when (state.status) {
            is StrategyStatus.Error -> StrategyPhase.ERROR
            is StrategyStatus.Running -> StrategyPhase.ACTIVE
            else -> StrategyPhase.ACTIVE
        }
        // since comes from the flow's current value, i.e. the time set when ACTIVATING was
        // published; a blank message becomes null, and only Rejected and Failed results carry
        // their reason.
        return EquityGrowthSystemStatus(
            phase = phase,
            params = params,
            since = statusFlow.value.since,
            message = state.message.ifBlank { null },
            orderResults = state.orderResults.map { r ->
                EquityGrowthSystemResult(
                    symbol = r.symbol,
                    state = when (r.status) {
                        is TitanOrderStatus.Pending -> EquityGrowthSystemResultState.PENDING
                        is TitanOrderStatus.Working -> EquityGrowthSystemResultState.WORKING
                        is TitanOrderStatus.Filled -> EquityGrowthSystemResultState.FILLED
                        is TitanOrderStatus.Cancelled -> EquityGrowthSystemResultState.CANCELLED
                        is TitanOrderStatus.NotTransmitted -> EquityGrowthSystemResultState.NOT_TRANSMITTED
                        is TitanOrderStatus.Rejected -> EquityGrowthSystemResultState.REJECTED
                        is TitanOrderStatus.Failed -> EquityGrowthSystemResultState.FAILED
                    },
                    message = when (val s = r.status) {
                        is TitanOrderStatus.Rejected -> s.reason
                        is TitanOrderStatus.Failed -> s.reason
                        else -> null
                    },
                )
            },
        )
    }

    // ---- Reconciliation ----

    private suspend fun computeReconciliation(
        params: EquityGrowthSystemParams,
    ): List<EquityGrowthSystemRow> {
        // Fail-loud, bevor irgendetwas geladen wird.
        EquityGrowthSystemStrategy.capitalLimitError(
            params.capital.toDouble().toXBigNum(),
            LicenseManager.titanEgsMaxCapitalState(this).value
        )?.let { error(it) }

        // Raw account string used for folio matching and for both broker sources.
        val accountId = params.accountId.value
        // The folio client needs the configured license key; without it this fails with
        // IllegalStateException via error.
        val licenseKey = PreConfiguration.state.value.licenseKey
            ?: error("Kein LicenseKey angegeben")

        // Skalierung des Kapitals relativ zu NORM_CAPITAL; Folios vom Signal Server.
        val snapshotScale = params.capital.toDouble() / EquityGrowthSystemStrategy.NORM_CAPITAL.toDouble()
        // snapshotScale above is capital over NORM_CAPITAL, so a capital of half the norm gives
        // 0.5 for reconcile. The catch for FolioRequestException comes first, so HTTP statuses are
        // told apart before the generic catch.
        val folios = try {
            // use closes the client once the folios are read, even if reading fails.
            FolioButlerClient(licenseKey).use { client -> client.getFolios().data }
        } catch (e: FolioRequestException) {
            when (e.status) {
                // 401 and 403 are reported as a license problem; every other status as the server
                // being unreachable.
                401, 403 -> throw IllegalStateException("Lizenz ungültig oder ohne EGS-Berechtigung.", e)
                else -> throw IllegalStateException("Signal Server nicht erreichbar.", e)
            }
        } catch (e: Exception) {
            // Any other failure, such as network or parsing errors, is also reported as the server
            // being unreachable.
            throw IllegalStateException("Signal Server nicht erreichbar.", e)
        }
        // One merged folio for the account; see folioForAccount for how the account is matched.
        val donation = folioForAccount(folios, accountId)

        // Broker-Realität: DB-Strategy (local) ODER TWS-Positions+OpenOrders.
        val (twsPositions, twsOpenOrders) = when (params.source) {
            EquityGrowthSystemSource.DB_STRATEGY -> TitanDbSource.load(accountId)
            EquityGrowthSystemSource.TWS -> loadFromTws(accountId)
        }

        // Current New York wall-clock time, which reconcile receives as nowNy.
        val nowNy = now().toLocalDateTime(newYorkTimezone).time
        return reconcile(
            accountId = accountId,
            twsPositions = twsPositions,
            twsOpenOrders = twsOpenOrders,
            donation = donation,
            snapshotScale = snapshotScale,
            nowNy = nowNy,
        )
    }

    /** Positions + open orders for [accountId] from the live TWS, mapped to the
     *  reconciliation wire model. */
    private suspend fun loadFromTws(accountId: String): Pair<List<TitanTwsPosition>, List<TitanTwsOrder>> {
        // If the contract manager is not the TWS one, both lists come back empty rather than
        // failing.
        val tws = (ContractManager.impl as? TwsContractManager)

        // Only stock positions are kept, keyed as ticker_STK_currency with the size passed through
        // unchanged.
        val twsPositions = tws?.getPositions(accountId)
            ?.mapNotNull { p ->
                (p.contract as? Stock)?.let {
                    TitanTwsPosition(it.symbol, "${it.tickerSymbol}_STK_${it.currency}", p.size)
                }
            } ?: emptyList()

        // All open orders, filtered to the selected account.
        val allOrders = tws?.useConnection { AllOpenOrdersCommand() }
            ?.map { it.openOrder }
            ?.filter { it.account == accountId }
            ?: emptyList()
        // Orders missing an ID, symbol or quantity, orders that are not STK, or orders whose Stock
        // cannot be built are dropped; a missing currency defaults to USD.
        val twsOpenOrders = allOrders.mapNotNull { o ->
            val orderId = o.orderId ?: return@mapNotNull null
            val ibSym = o.contract.symbol ?: return@mapNotNull null
            val currency = o.contract.currency ?: "USD"
            val qty = o.totalQuantity ?: return@mapNotNull null
            if (o.contract.secType != "STK") return@mapNotNull null
            // runCatching turns a failing Stock constructor into a skipped order instead of
            // aborting the load.
            val stock = runCatching {
                Stock(ibSym, currency)
            }.getOrNull() ?: return@mapNotNull null
            // SELL orders get a negative quantity, so SELL 100 becomes -100. Order types other
            // than MKT or LMT get a null type, and only LMT orders keep a limit price.
            TitanTwsOrder(
                orderId = orderId,
                symbol = stock.symbol,
                ibSymbol = "${stock.tickerSymbol}_STK_$currency",
                quantity = if (o.action?.uppercase() == "SELL") -qty else qty,
                type = when (o.orderType?.uppercase()) {
                    "MKT" -> TitanOrderType.MKT
                    "LMT" -> TitanOrderType.LMT
                    else -> null
                },
                limitPrice = if (o.orderType?.uppercase() == "LMT") o.lmtPrice else null,
            )
        }
        return twsPositions to twsOpenOrders
    }

    /** Merges the folios of [accountId] (or all, if no folio names an IB account)
     *  into one; clashing keys get a numeric suffix. */
    private fun folioForAccount(folios: Map<String, Folio>, accountId: String): Folio {
        // If any folio names an IB account, only folios with this account are merged; with folios
        // A (account U1) and B (none), account U1 gets only A. If none names one, all folios are
        // merged.
        val anyIbAccount = folios.values.any { it.ibAccount != null }
        val matching = if (anyIbAccount) {
            folios.values.filter { it.ibAccount == accountId }
        } else {
            folios.values.toList()
        }
        // Linked maps keep the folios' iteration order in the merged result.
        val positions = LinkedHashMap<String, com.weldenor.trading.lot.titan.common.Position>()
        val orders = LinkedHashMap<String, Order>()
        // Positions and orders are merged separately, and a key already taken gets a suffix
        // instead of being overwritten.
        matching.forEach { f ->
            f.positions.forEach { (k, v) -> positions[uniqueKey(positions.keys, k)] = v }
            f.orders.forEach { (k, v) -> orders[uniqueKey(orders.keys, k)] = v }
        }
        // lastclose and uptodate come from the first matching folio; with no match, the result has
        // today's New York date, no entries and uptodate false.
        val base = matching.firstOrNull()
        return Folio(
            lastclose = base?.lastclose ?: now().toLocalDateTime(newYorkTimezone).date,
            positions = positions,
            orders = orders,
            uptodate = base?.uptodate ?: false,
        )
    }

    /**
     * Returns the key as is if it is free, otherwise the first free numeric suffix; with AAPL and
     * AAPL_1 taken, AAPL becomes AAPL_2.
     */
    private fun uniqueKey(existing: Set<String>, key: String): String {
        if (key !in existing) return key
        var i = 1
        while ("${key}_$i" in existing) i++
        return "${key}_$i"
    }

    // ---- Per-action IDs ----

    private data class IdentifiedAction(
        val id: String,
        val row: EquityGrowthSystemRow,
        val action: com.weldenor.trading.lot.business.strategy.EquityGrowthSystemAction,
    )

    /** Content-based IDs, duplicate-suffixed: two identical actions carry different IDs. */
    private fun identify(rows: List<EquityGrowthSystemRow>): List<IdentifiedAction> {
        /**
         * Counts occurrences per content ID, walking rows and then their actions, so IDs depend on
         * that order. The first occurrence keeps the plain ID and later ones get #1, #2; two
         * identical Close actions yield X|k|10 and X|k|10#1.
         */
        val seen = HashMap<String, Int>()
        val out = mutableListOf<IdentifiedAction>()
        for (r in rows) for (a in r.actions) {
            val base = contentId(r, a)
            val n = seen[base] ?: 0
            seen[base] = n + 1
            out += IdentifiedAction(if (n == 0) base else "$base#$n", r, a)
        }
        return out
    }

    /**
     * Each kind gets a letter prefix. Open includes every field that shapes the order, Close only
     * its asset key and size, and Cancel the row symbol and order ID; sizes pass through
     * toMinScale before being formatted.
     */
    private fun contentId(
        row: EquityGrowthSystemRow,
        action: com.weldenor.trading.lot.business.strategy.EquityGrowthSystemAction,
    ): String = when (action) {
        is EquityGrowthSystemAction.Open ->
            "O|${action.assetKey}|${action.type}|${action.size.toMinScale()}|${action.limitPrice}|${action.resolveOpenPrice}|${action.strategyId}"
        is EquityGrowthSystemAction.Close ->
            "X|${action.assetKey}|${action.size.toMinScale()}"
        is EquityGrowthSystemAction.Cancel ->
            "C|${row.symbol}|${action.orderId}"
    }

    /** Vorschau → Wire (Dezimale als String). */
    private fun toPreviewAction(identified: IdentifiedAction): EquityGrowthSystemPreviewAction {
        // Formats every decimal as a string for the wire. Close is always shown as MKT, and an
        // Open shows a dash for MKT, @Open when the open price is resolved later, and otherwise
        // its limit price or a dash. Status and highlight come from the action's row.
        val action = identified.action
        return when (action) {
            is EquityGrowthSystemAction.Cancel -> EquityGrowthSystemPreviewAction(
                id = identified.id,
                symbol = identified.row.symbol,
                type = "Storno",
                size = "${action.size.toMinScale()}",
                price = "—",
                status = identified.row.status.label,
                highlight = identified.row.status.highlight,
            )
            is EquityGrowthSystemAction.Open -> EquityGrowthSystemPreviewAction(
                id = identified.id,
                symbol = identified.row.symbol,
                type = action.type.name,
                size = "${action.size.toMinScale()}",
                price =
                    if (action.type == TitanOrderType.MKT) "—"
                    else if (action.resolveOpenPrice) "@Open"
                    else "${action.limitPrice ?: "—"}",
                status = identified.row.status.label,
                highlight = identified.row.status.highlight,
            )
            is EquityGrowthSystemAction.Close -> EquityGrowthSystemPreviewAction(
                id = identified.id,
                symbol = identified.row.symbol,
                type = "MKT",
                size = "${action.size.toMinScale()}",
                price = "—",
                status = identified.row.status.label,
                highlight = identified.row.status.highlight,
            )
        }
    }
}
