/*
 * Drives the TITAN tab by keeping all UI-facing data in one MutableStateFlow of TitanState that
 * the setters and background coroutines update by copying. On construction it loads the merged
 * model folio, watches the connection and strategy state, and restores saved defaults.
 * computeOrders loads folios, positions and open orders from TWS or the DB source, reconciles them
 * into rows, caches those rows and publishes them as selectable order items. execute must follow
 * computeOrders, because it filters the cached rows by the checked item ids and hands only those
 * actions to the strategy. All work runs on Dispatchers.Default under a SupervisorJob tied to the
 * parent job, so one failing coroutine does not cancel the others.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.relay.EquityGrowthSystemDefaultsStore
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemRow
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemStrategy
import com.weldenor.trading.lot.business.strategy.TitanDbSource
import com.weldenor.trading.lot.business.strategy.TitanOrderType
import com.weldenor.trading.lot.business.strategy.TitanTwsOrder
import com.weldenor.trading.lot.business.strategy.TitanTwsPosition
import com.weldenor.trading.lot.business.strategy.musterdepot
import com.weldenor.trading.lot.business.strategy.reconcile
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.titan.FolioButlerClient
import com.weldenor.trading.lot.titan.FolioRequestException
import com.weldenor.trading.lot.titan.common.Folio
import com.weldenor.trading.lot.titan.common.Order

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.toLocalDateTime

/**
 * Backend für den TITAN-Tab der Strategy-Ansicht: lädt Musterdepot und Folios, TWS- bzw. DB-Positionen
 * und Open Orders, berechnet die Ordervorschläge und führt die ausgewählten Orders über
 * [EquityGrowthSystemStrategy] aus.
 */
internal class TitanController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    /**
     * Single strategy instance shared by the strategy-state collector and execute.
     */
    private val strategy = EquityGrowthSystemStrategy()

    /**
     * Single source of truth for the view; every change goes through update with copy, so
     * concurrent coroutines never overwrite each other's fields.
     */
    val state = MutableStateFlow(TitanState())

    /** Ablehnungs-/Fehlermeldungen der TITAN-Orders, ein String je Meldung. */
    val rejections = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Bereits gemeldete Ablehnungen — verhindert mehrfache Meldung. */
    internal val reportedRejections = mutableSetOf<String>()

    /** Zuletzt berechnete Reconcile-Zeilen; Basis der Ausführung. */
    private var lastRows: List<EquityGrowthSystemRow> = emptyList()

    internal fun storeDefaults() {
        // The state is read before launching, so the persisted snapshot is the one at call time,
        // not whatever the state holds once the coroutine runs.
        val s = state.value
        launch { persistDefaults(s) }
    }

    fun setAccountId(value: String?) = state.update { it.copy(accountId = value) }

    fun setTransmit(value: Boolean) = state.update { it.copy(transmit = value) }

    fun setSource(value: TitanSource) = state.update { it.copy(source = value) }

    fun setScaleFactor(v: LotTextFieldState<Double>) = state.update { it.copy(scaleFactor = v) }

    /** Setzt die Auswahl (Checkbox) einer Vorschlagszeile. */
    fun setOrderSelected(id: String, selected: Boolean) = state.update { s ->
        s.copy(orders = s.orders.map { if (it.id == id) it.copy(selected = selected) else it })
    }

    /**
     * Startup order matters: the musterdepot load is started first, then the collectors, then
     * defaults are restored asynchronously.
     */
    init {
        loadMusterdepot()
        launch {
            ConnectionManager.connectedState.collect { connectionCollector() }
        }
        launch {
            strategy.state.collect { strategyStateCollector() }
        }
        launch {
            // A null result means no saved defaults; only the scale factor and the subscription
            // are set up in that case.
            val defaults = EquityGrowthSystemDefaultsStore.load()
            // Faktor: gespeichert > aus gespeichertem bzw. Strategie-Kapital berechnen (Kapital / NORM_CAPITAL)
            //         > 1.0.
            val scaleFactor = defaults?.scaleFactor
                ?: (defaults?.capital ?: EquityGrowthSystemStrategy.getCapital(EquityGrowthSystemStrategy.findOrCreateTitanStrategy()))
                    ?.let { it.toDouble() / EquityGrowthSystemStrategy.NORM_CAPITAL.toDouble() }
                ?: 1.0
            // Only the value of the text-field state is replaced, so the rest of the field's state
            // is kept.
            state.update { it.copy(scaleFactor = it.scaleFactor.copy(value = scaleFactor)) }
            // Started only after the scale factor is known and before the early return, so it runs
            // whether or not defaults exist.
            launch { runTitanSubscription() }
            defaults ?: return@launch
            // An unknown stored source name makes valueOf throw; runCatching turns that into null
            // and the current source is kept.
            runCatching { TitanSource.valueOf(defaults.source) }.getOrNull()?.let { source ->
                state.update { it.copy(source = source) }
            }
            if (defaults.transmitToExchange) launch { runTransmitToExchange() }
            // Suspends until a connection exists, because ConnectionManager.accounts is only
            // meaningful when connected.
            ConnectionManager.connectedState.first { it.isConnected }
            defaults.accountId?.let { id ->
                if (id in ConnectionManager.accounts) {
                    // A stored account is applied only if it is still offered and the user has not
                    // picked an account in the meantime.
                    state.update { if (it.accountId == null) it.copy(accountId = id) else it }
                }
            }
        }
    }

    /** Lädt das Musterdepot (gemergte Folios) einmalig beim Start. */
    private fun loadMusterdepot() {
        state.update { it.copy(statusMessage = "Lade Musterdepot…", errorMessage = null) }
        // Errors, including a missing license key or an unreachable server from loadFolios, are
        // caught and shown as errorMessage instead of cancelling the scope.
        launch {
            try {
                val folio = mergeFolios(loadFolios().values.toList())
                val entries = musterdepot(folio)
                state.update { it.copy(positions = entries, statusMessage = "Musterdepot geladen (${entries.size} Positionen).") }
            } catch (e: Exception) {
                state.update { it.copy(errorMessage = e.message ?: e.toString()) }
            }
        }
    }

    /** Berechnet die Ordervorschläge für den gewählten Account. */
    fun computeOrders() {
        // Without a selected account nothing happens and no status changes.
        val accountId = state.value.accountId ?: return
        // An empty or unparsable factor field yields null and falls back to 1.0.
        val scale = state.value.scaleFactor.convertedValue ?: 1.0
        // A non-null message means the scale exceeds the licensed capital limit; the method stops
        // before saving defaults or setting busy.
        EquityGrowthSystemStrategy.scaleLimitError(scale, LicenseManager.titanEgsMaxCapitalState(this).value)?.let { error ->
            state.update { it.copy(errorMessage = error) }
            return
        }
        storeDefaults()
        state.update { it.copy(busy = true, statusMessage = "Lade Positionen…", errorMessage = null) }
        launch {
            try {
                val folio = folioForAccount(loadFolios(), accountId)
                // The source is read when the coroutine runs, so a change made just after the call
                // still applies.
                val (twsPositions, twsOrders) = when (state.value.source) {
                    TitanSource.TWS -> loadFromTws(accountId)
                    TitanSource.DB_STRATEGY -> TitanDbSource.load(accountId)
                }
                // Reconcile receives the current New York wall-clock time, not the local time.
                val nowNy = now().toLocalDateTime(newYorkTimezone).time
                val rows = reconcile(accountId, twsPositions, twsOrders, folio, scale, nowNy)
                // Cached for execute; the row and action indices in these rows are what the
                // selection ids are matched against.
                lastRows = rows
                val actionCount = rows.sumOf { it.actions.size }
                state.update {
                    it.copy(
                        orders = toOrderItems(rows),
                        statusMessage = "Ordervorschläge berechnet (${actionCount} Orders, ${rows.size} Assets).",
                    )
                }
            } catch (e: Exception) {
                state.update { it.copy(errorMessage = e.message ?: e.toString()) }
            } finally {
                // busy is cleared in finally so the UI is released after both success and failure.
                state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Lädt die Folios vom Signal Server ([FolioButlerClient]) mit dem LicenseKey. Wirft bei fehlendem
     * LicenseKey, fehlender Berechtigung bzw. nicht erreichbarem Server.
     */
    private suspend fun loadFolios(): Map<String, Folio> {
        val config = PreConfiguration.state.value
        // A missing key throws before any network call; callers turn the message into
        // errorMessage.
        val licenseKey = config.licenseKey ?: throw IllegalStateException("Kein LicenseKey angegeben")
        return try {
            FolioButlerClient(licenseKey).use { it.getFolios().data }
        } catch (e: CancellationException) {
            throw e
        } catch (e: FolioRequestException) {
            when (e.status) {
                // HTTP 401 and 403 mean an authorization problem; every other status is reported
                // as the server being unreachable.
                401, 403 -> throw IllegalStateException("Lizenz ungültig oder ohne EGS-Berechtigung.", e)
                else -> throw IllegalStateException("Signal Server nicht erreichbar.", e)
            }
        } catch (e: Exception) {
            throw IllegalStateException("Signal Server nicht erreichbar.", e)
        }
    }

    /** Lädt aus TWS die Positionen (Contract + TWS-Stückzahl) und die Open Orders des Accounts. */
    private suspend fun loadFromTws(accountId: String): Pair<List<TitanTwsPosition>, List<TitanTwsOrder>> {
        // If the active contract manager is not the TWS implementation, both positions and open
        // orders come back empty.
        val twsCm = ContractManager.impl as? TwsContractManager
        // Only stock positions survive; other contract types are dropped by mapNotNull.
        val twsPositions = twsCm?.getPositions(accountId)
            .orEmpty()
            .mapNotNull { pos ->
                val contract = pos.contract
                (contract as? Stock)?.let {
                    TitanTwsPosition(
                        symbol = it.symbol,
                        dualKey = "${it.tickerSymbol}_STK_${it.currency}",
                        quantity = pos.size,
                    )
                }
            }
        // Only open orders of the given account are kept; a null result from the connection is
        // treated as no orders.
        val twsOrders = if (twsCm == null) emptyList() else
            twsCm.useConnection { fetchTwsOpenOrders() }
                ?.map { it.openOrder }
                ?.filter { it.account == accountId }
                .orEmpty()
                .mapNotNull { oo ->
                    val orderId = oo.orderId ?: return@mapNotNull null
                    // Orders missing an id, symbol or quantity are skipped, as are non-STK orders.
                    val symbolRaw = oo.contract.symbol ?: return@mapNotNull null
                    // A missing currency is assumed to be USD, which also goes into the dualKey.
                    val currency = oo.contract.currency ?: "USD"
                    val qty = oo.totalQuantity ?: return@mapNotNull null
                    if (oo.contract.secType != "STK") return@mapNotNull null
                    // Stock(symbolRaw, currency) kann werfen — solche Orders werden übersprungen.
                    val stock = runCatching { Stock(symbolRaw, currency) }.getOrNull() ?: return@mapNotNull null
                    // SELL orders get negative quantities, so a sell of 100 becomes -100 while
                    // buys stay positive.
                    val signed = if (oo.action?.uppercase() == "SELL") qty.unaryMinus() else qty
                    // Order types other than MKT and LMT map to null, and a limit price is only
                    // kept for LMT orders.
                    val type = when (oo.orderType?.uppercase()) {
                        "MKT" -> TitanOrderType.MKT
                        "LMT" -> TitanOrderType.LMT
                        else -> null
                    }
                    // The dualKey uses the same ticker_STK_currency form as the positions, so
                    // reconcile can match orders and positions.
                    TitanTwsOrder(
                        orderId = orderId,
                        symbol = stock.symbol,
                        dualKey = "${stock.tickerSymbol}_STK_${currency}",
                        quantity = signed,
                        orderType = type,
                        limitPrice = if (type == TitanOrderType.LMT) oo.lmtPrice else null,
                    )
                }
        return twsPositions to twsOrders
    }

    /**
     * Führt die angehakten Orders aus. Basis sind die zuletzt berechneten [lastRows]; die Checkboxen
     * (`state.orders[].selected`) entscheiden, welche Actions mitgeführt werden — blieb für eine Zeile
     * keine Action übrig, bleibt die Zeile ganz weg.
     */
    fun execute() {
        // Current settings are persisted before every run, just as in computeOrders.
        storeDefaults()
        // Ablehnungen pro Lauf neu melden.
        reportedRejections.clear()
        state.update { it.copy(busy = true, errorMessage = null) }
        launch {
            try {
                // The selection is read inside the coroutine, so the checkbox state at launch time
                // decides what runs.
                val selectedIds = state.value.orders.filter { it.selected }.map { it.id }.toSet()
                // Ids have the form rowIndex:actionIndex; with selected ids {"0:1", "1:0"}, row 0
                // keeps only its second action and row 1 only its first.
                val rowsToRun = lastRows.mapIndexedNotNull { r, row ->
                    val actions = row.actions.filterIndexed { a, _ -> "$r:$a" in selectedIds }
                    if (actions.isEmpty()) null else row.copy(actions = actions)
                }
                // The strategy receives the account and transmit flag as they stand at this
                // moment, not as they were when the orders were computed.
                strategy.execute(
                    rowsToRun,
                    accountId = state.value.accountId,
                    transmit = state.value.transmit,
                    selectedRow = ::executeSelectedRow,
                )
            } finally {
                // No catch here, but busy is still cleared if execution throws.
                state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * The helpers here use no instance state, so they depend only on their arguments and the
     * current time.
     */
    companion object {
        /**
         * Wählt die Folios zum gewählten Account: Trägt irgendein Folio einen [Folio.ibAccount], werden nur
         * die Folios mit passendem IB-Account verwendet, sonst alle. Das Ergebnis wird per [mergeFolios]
         * zusammengeführt.
         */
        private fun folioForAccount(folios: Map<String, Folio>, accountId: String): Folio =
            folios.values.let { all ->
                val perAccount = all.any { it.ibAccount != null }
                // Once any folio names an IB account, folios without one are excluded as well; if
                // none match, an empty list is merged.
                mergeFolios(if (perAccount) all.filter { it.ibAccount == accountId } else all.toList())
            }

        /**
         * Merged alle Folios zu einem verarbeitungsfähigen Folio: [Folio.positions] und [Folio.orders]
         * werden nach Key zusammengeführt — Key-Kollisionen werden mit Suffix (`_1`, `_2`…) eindeutig
         * gemacht. [Folio.lastclose] und [Folio.uptodate] stammen vom ersten Folio; fehlt es bzw. dessen
         * lastclose, wird heute (NY) angenommen, ohne Folio zudem `uptodate = false`.
         */
        private fun mergeFolios(matching: List<Folio>): Folio {
            // LinkedHashMap keeps folio order and insertion order, so merged keys follow the order
            // of the input folios.
            val positions = LinkedHashMap<String, com.weldenor.trading.lot.titan.common.Position>()
            val orders = LinkedHashMap<String, Order>()
            matching.forEach { f ->
                f.positions.forEach { (k, v) -> positions[uniqueKey(positions.keys, k)] = v }
                f.orders.forEach { (k, v) -> orders[uniqueKey(orders.keys, k)] = v }
            }
            // Date and freshness come only from the first folio; later folios contribute positions
            // and orders only.
            val base = matching.firstOrNull()
            // An empty list or a missing lastclose falls back to today's date in New York.
            val lastclose = base?.lastclose ?: now().toLocalDateTime(newYorkTimezone).date
            // With no folio at all, uptodate is false, so an empty merge is never reported as
            // current.
            return Folio(lastclose = lastclose, positions = positions, orders = orders, uptodate = base?.uptodate ?: false)
        }

        /**
         * Returns the key unchanged if it is free, otherwise the first free numbered variant.
         */
        private fun uniqueKey(existing: Set<String>, key: String): String {
            if (key !in existing) return key
            var i = 1
            // Numbering starts at 1 and skips taken suffixes: with AAPL and AAPL_1 present, a new
            // AAPL becomes AAPL_2.
            while ("${key}_$i" in existing) i++
            return "${key}_$i"
        }
    }
}
