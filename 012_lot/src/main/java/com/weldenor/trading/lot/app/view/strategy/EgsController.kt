/*
 * Holds the state of the EGS view in one MutableStateFlow and drives it through three coroutine
 * paths. One loads the signal server's folios into a model portfolio. One reconciles desk or
 * database positions against those folios to compute orders. One hands the user-selected actions
 * to EgsStrategy for execution. The fields lastRows, deskSnapshot and musterdepotFolio are shared
 * between these paths, so computeOrders must run before execute, and onDeskChanged clears the
 * computed result. Strategy results flow back into the order rows, and each rejection is emitted
 * once on rejections.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.relay.EgsDefaults
import com.weldenor.trading.lot.app.relay.EgsDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.EgsDbSource
import com.weldenor.trading.lot.business.strategy.EgsDeskSnapshot
import com.weldenor.trading.lot.business.strategy.EgsDeskSource
import com.weldenor.trading.lot.business.strategy.EgsRow
import com.weldenor.trading.lot.business.strategy.EgsSizing
import com.weldenor.trading.lot.business.strategy.EgsStrategy
import com.weldenor.trading.lot.business.strategy.hasSignalPercentages
import com.weldenor.trading.lot.business.strategy.mergeFolios
import com.weldenor.trading.lot.business.strategy.musterdepot
import com.weldenor.trading.lot.business.strategy.reconcile
import com.weldenor.trading.lot.business.strategy.state.EgsOrderStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.egs.FolioButlerClient
import com.weldenor.trading.lot.egs.FolioRequestException
import com.weldenor.trading.lot.egs.common.Folio
import com.weldenor.trading.lot.relayclient.form.Presets
import mu.KotlinLogging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.datetime.toLocalDateTime

/**
 * Zustand der EGS-Ansicht: Musterdepot, Desk-Positionen und Order-Berechnung;
 * die Ausführung der Orders übernimmt [EgsStrategy].
 */
internal class EgsController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {

    /**
     * Its state flow is collected in init, which maps order results and messages back into the
     * view state.
     */
    private val strategy = EgsStrategy()

    private val logger = KotlinLogging.logger {}

    /**
     * Every change goes through update with copy, so concurrent coroutines on Dispatchers.Default
     * never overwrite each other's fields.
     */
    val state = MutableStateFlow(EgsState())

    /** Account-Auswahl für den Desk-Bezug, vorbelegt mit dem gespeicherten Account. */
    val deskSelection = AccountChoice(this) { EgsDefaultsStore.load()?.accountId }

    /**
     * tryEmit never suspends; the 16 extra buffer slots let that many rejections wait for a slow
     * collector before tryEmit returns false.
     */
    val rejections = MutableSharedFlow<EgsRejection>(extraBufferCapacity = 16)

    /**
     * Holds the asset keys already emitted as rejections; execute clears it, so each key is
     * reported at most once per execution.
     */
    private val reportedRejections = mutableSetOf<String>()

    /** Zeilen der letzten Berechnung — Basis für die Filterung der Selektion bei der Ausführung. */
    private var lastRows: List<EgsRow> = emptyList()

    /** Geladenes Musterdepot — Basis für die Neuberechnung bei Kapital-Änderung. */
    private var musterdepotFolio: Folio? = null

    /** Letzter Desk-Snapshot für die Cancel-Brücke bei der Ausführung. */
    private var deskSnapshot: EgsDeskSnapshot? = null

    init {
        // Sets the loading status synchronously before the first collector starts.
        loadMusterdepot()

        launch {
            // Every capital emission recomputes from the cached folio; before the first successful
            // load this does nothing.
            LicenseManager.titanEgsBaseCapitalState(this).collect { recomputeMusterdepot() }
        }

        launch {
            strategy.state.collect { stratState ->
                stratState.orderResults
                    .filter { it.status is EgsOrderStatus.Rejected && it.assetKey !in reportedRejections }
                    .forEach { res ->
                        reportedRejections += res.assetKey
                        // The cast cannot fail because the filter above only passes Rejected
                        // results.
                        val reason = (res.status as EgsOrderStatus.Rejected).reason
                        rejections.tryEmit(EgsRejection(symbol = res.symbol, reason = reason))
                    }
                // A null strategy message keeps the previous status; orders are matched by
                // assetKey, and rows without a result stay unchanged.
                state.update { st ->
                    st.copy(
                        status = stratState.message?.let { EgsStatus.Strategy(it) } ?: st.status,
                        orders = st.orders.map { o ->
                            stratState.orderResults.find { it.assetKey == o.assetKey }
                                ?.let {
                                    o.copy(
                                        status = it.status.renderEgsOrderStatus(),
                                        statusError = it.status.isError
                                    )
                                } ?: o
                        }
                    )
                }
            }
        }

        launch {
            val defaults = EgsDefaultsStore.load()
            launch {
                // Runs in its own child coroutine, so the transmit preset does not wait for the
                // Titan strategy lookup below.
                val transmitDefault = presetTransmit(defaults?.transmitToExchange)
                state.update { it.copy(transmit = transmitDefault, defaultsApplied = true) }
            }
            // Skalierungsfaktor: gespeicherter Faktor, sonst aus dem gespeicherten bzw. dem Titan-Kapital abgeleitet
            val scaleDefault = defaults?.scaleFactor
                ?: (defaults?.capital ?: with(EgsStrategy) { EgsStrategy.findOrCreateTitanStrategy().capital })
                    ?.let { it.toDouble() / egsBaseCapital.toDouble() }
            // The candidate factor is checked against the licensed maximum capital. For example, a
            // stored capital of 200000 with a base of 100000 gives 2.0, and 1.0 is passed as the
            // second argument.
            val scaleValue = Presets.value(scaleDefault, 1.0) {
                EgsStrategy.scaleLimitViolation(it, LicenseManager.titanEgsMaxCapital, egsBaseCapital) == null
            }
            state.update { it.copy(scaleFactor = it.scaleFactor.copy(scaleValue)) }
            // Without stored defaults, the source keeps its EgsState default.
            defaults ?: return@launch
            // valueOf throws for an unknown name; runCatching turns that into null, so an
            // unrecognised stored source is ignored.
            runCatching { EgsSource.valueOf(defaults.source) }.getOrNull()
                ?.let { source -> state.update { it.copy(source = source) } }
        }
    }

    fun setTransmit(value: Boolean) = state.update { it.copy(transmit = value) }

    /**
     * The property setter would otherwise compile to setTransmit(Boolean) and clash on the JVM
     * with the function of the same signature; the same applies to the two properties below.
     */
    @set:JvmName("assignTransmit")
    var transmit: Boolean
        get() = state.value.transmit
        set(value) = setTransmit(value)

    @set:JvmName("assignSource")
    var source: EgsSource
        get() = state.value.source
        set(value) = setSource(value)

    @set:JvmName("assignScaleFactor")
    var scaleFactor: LotTextFieldState<Double>
        get() = state.value.scaleFactor
        set(value) = setScaleFactor(value)

    /** Loads the Musterdepot again. */
    fun load() = loadMusterdepot()

    /**
     * Orders computed for one account must not be executed on another: a change of the chosen
     * desk drops the computed orders.
     */
    fun onDeskChanged(desk: Desk?) {
        // All rows come from one reconcile call for one accountId, so the first row identifies the
        // account; with no rows there is nothing to drop.
        val computedFor = lastRows.firstOrNull()?.account ?: return
        // A null desk never matches, so deselecting the desk also drops the orders.
        if (desk?.accountNumber == computedFor) return
        lastRows = emptyList()
        deskSnapshot = null
        // executed is reset as well, so a later computation can be executed again.
        state.update { it.copy(orders = emptyList(), executed = false) }
    }

    fun setSource(value: EgsSource) = state.update { it.copy(source = value) }

    fun setScaleFactor(v: LotTextFieldState<Double>) = state.update { it.copy(scaleFactor = v) }

    /**
     * The id has the form "row:action", and execute filters on it.
     */
    fun setOrderSelected(id: String, selected: Boolean) = state.update { s ->
        s.copy(orders = s.orders.map { if (it.id == id) it.copy(selected = selected) else it })
    }

    /** Speichert die Sitzungs-Werte als Defaults. */
    private fun storeDefaults(accountId: String) {
        // The state is read before launching, so the stored values are those at call time, not at
        // write time.
        val s = state.value
        launch {
            EgsDefaultsStore.store(
                EgsDefaults(
                    accountId = accountId,
                    transmitToExchange = s.transmit,
                    source = s.source.name,
                    capital = s.scaleFactor.convertedValue?.let { (egsBaseCapital.toDouble() * it).toXBigNum() },
                    scaleFactor = s.scaleFactor.convertedValue
                )
            )
        }
    }

    /**
     * Clearing message here removes an earlier error from the view while loading runs.
     */
    private fun loadMusterdepot() {
        state.update { it.copy(status = EgsStatus.LoadingMusterdepot, message = null) }
        launch {
            try {
                val depot = mergeFolios(loadFolios())
                musterdepotFolio = depot
                val countsChanges = depot.hasSignalPercentages()
                val musterdepot = musterdepot(depot, countsChanges, egsBaseCapital.toDouble())
                state.update {
                    it.copy(
                        musterdepot = musterdepot,
                        hasSignalCounts = countsChanges,
                        status = EgsStatus.MusterdepotLoaded(musterdepot.size)
                    )
                }
            } catch (ex: Exception) {
                // Cancellation is not logged, but its message is still written to the state.
                if (ex !is CancellationException) logger.warn(ex) { "EGS: Musterdepot konnte nicht geladen werden" }
                state.update { it.copy(message = ex.message ?: ex.toString()) }
            }
        }
    }

    /** Rechnet die Positionsstückzahlen aus dem gecachten Depot neu — nach Kapital-Änderung. */
    private fun recomputeMusterdepot() {
        // Without a cached folio there is nothing to recompute.
        val depot = musterdepotFolio ?: return
        val countsChanges = depot.hasSignalPercentages()
        val musterdepot = musterdepot(depot, countsChanges, egsBaseCapital.toDouble())
        state.update { it.copy(musterdepot = musterdepot, hasSignalCounts = countsChanges) }
    }

    fun computeOrders(desk: Desk) {
        // A missing account number or an unparsable scale factor ends the call silently, with no
        // message.
        val accountId = desk.accountNumber ?: return
        val scaleFactor = state.value.scaleFactor.convertedValue ?: return
        val baseCapital = egsBaseCapital
        // A limit violation only sets the message; running and the previous orders stay untouched.
        EgsStrategy.scaleLimitViolation(scaleFactor, LicenseManager.titanEgsMaxCapital, baseCapital)?.let { violation ->
            state.update { it.copy(message = violation.renderEgs()) }
            return@computeOrders
        }
        state.update { it.copy(running = true, status = EgsStatus.LoadingPositions, message = null) }
        launch {
            try {
                // Stored together with lastRows below, so both always come from one computation.
                var snapshot: EgsDeskSnapshot? = null
                val folias = mergeFolios(loadFolios())
                // The source is read when the coroutine runs, not when computeOrders is called.
                val (positions, openOrders) = when (state.value.source) {
                    // Only the TWS source stores a snapshot. A DB_STRATEGY run leaves none.
                    EgsSource.TWS -> EgsDeskSource.load(desk).also { snapshot = it }.run {
                        positions to openOrders
                    }

                    EgsSource.DB_STRATEGY -> EgsDbSource.load(accountId)
                }
                // New York local time is what reconcile receives as the current time.
                val nowNy = now().toLocalDateTime(newYorkTimezone)
                // The capital is the scale factor times the base, for example 0.5 × 100000 =
                // 50000.
                val sizing = EgsSizing(
                    folias.hasSignalPercentages(),
                    scaleFactor * baseCapital.toDouble()
                )
                val rows = reconcile(accountId, positions, openOrders, folias, sizing, nowNy)
                // lastRows and deskSnapshot are only replaced after reconcile succeeds; on failure
                // the previous pair stays in place.
                lastRows = rows
                deskSnapshot = snapshot
                state.update {
                    it.copy(
                        orders = rows.toOrderItems(),
                        status = EgsStatus.OrdersComputed(rows.sumOf { r -> r.actions.size }, rows.size),
                        executed = false
                    )
                }
            } catch (ex: Exception) {
                if (ex !is CancellationException) logger.error(ex) { "EGS: Berechnung der Orders fehlgeschlagen" }
                state.update { it.copy(message = ex.message ?: ex.toString()) }
            } finally {
                // Runs on success, failure and cancellation alike, so the view never stays stuck
                // in running.
                state.update { it.copy(running = false) }
            }
        }
    }

    private suspend fun loadFolios(): Map<String, Folio> {
        // Thrown before the try, so a missing key reaches the caller unwrapped.
        val licenseKey = PreConfiguration.state.value.licenseKey ?: error("Kein LicenseKey angegeben")
        return try {
            // use closes the client whether getFolios returns or throws.
            FolioButlerClient(licenseKey).use { it.getFolios().data }
        } catch (e: CancellationException) {
            // Rethrown first, so the generic catch below does not wrap cancellation as an
            // unreachable server.
            throw e
        } catch (e: FolioRequestException) {
            when (e.status) {
                // Authentication and permission statuses get a licence message; every other status
                // is reported as the server being unreachable.
                401, 403 -> throw IllegalStateException("Lizenz ungültig oder ohne EGS-Berechtigung.", e)
                else -> throw IllegalStateException("Signal Server nicht erreichbar.", e)
            }
        } catch (e: Exception) {
            throw IllegalStateException("Signal Server nicht erreichbar.", e)
        }
    }

    fun execute(desk: Desk) {
        // getAndUpdate returns the previous state, so exactly one caller can observe both running
        // and executed as false and claim the run.
        val claimed = state.getAndUpdate { s ->
            if (!s.running && !s.executed) s.copy(running = true, executed = true, message = null) else s
        }
        // A run is already in progress, or these orders were already executed; executed is reset
        // only by a new computation or a desk change.
        if (claimed.running || claimed.executed) return
        desk.accountNumber?.let { storeDefaults(it) }
        // Cleared before launching so rejections from this run are reported even if an earlier run
        // reported the same asset.
        reportedRejections.clear()
        launch {
            try {
                // Nur die vom Nutzer ausgewählten Aktionen werden ausgeführt
                val selected = state.value.orders.filter { it.selected }.mapTo(mutableSetOf()) { it.id }
                // Row index r and action index a rebuild the "r:a" ids. Rows with no selected
                // action are dropped, and the others keep only their selected actions.
                val rows = lastRows.mapIndexedNotNull { r, row ->
                    val actions = row.actions.filterIndexed { a, _ -> "$r:$a" in selected }
                    if (actions.isEmpty()) null else row.copy(actions = actions)
                }
                // A DB_STRATEGY computation or a desk change leaves no snapshot, so an empty one
                // is passed to the cancel bridge.
                val snapshot = deskSnapshot ?: EgsDeskSnapshot(emptyList(), emptyList(), emptyMap())
                strategy.execute(desk, rows, state.value.transmit, EgsDeskSource.cancelVia(desk, snapshot))
            } finally {
                // Only running is reset; executed stays true and blocks a second execution of the
                // same orders.
                state.update { it.copy(running = false) }
            }
        }
    }
}
