/*
 * Lets a remote client drive the Titan EGS strategy. currentOptions and describe gather accounts,
 * capital limits and the Musterdepot. preview turns a reconciliation of FolioButler folios against
 * desk positions into tickable actions with content-derived IDs. activate re-runs that
 * reconciliation and executes only the chosen actions. All state is the in-memory mutableStatus
 * plus runJob, and activate and deactivate take the same mutex, so a start and a cancel never
 * interleave. While an EgsStrategy runs, its state is mirrored into the status flow through
 * project, and IDs from a preview only match if a fresh reconciliation still yields the same
 * actions.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.app.view.strategy.renderEgs
import com.weldenor.trading.lot.app.view.strategy.renderEgsRowStatus
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.EgsAction
import com.weldenor.trading.lot.business.strategy.EgsDbSource
import com.weldenor.trading.lot.business.strategy.EgsDeskSnapshot
import com.weldenor.trading.lot.business.strategy.EgsDeskSource
import com.weldenor.trading.lot.business.strategy.EgsOrderType
import com.weldenor.trading.lot.business.strategy.EgsRow
import com.weldenor.trading.lot.business.strategy.EgsRowStatus
import com.weldenor.trading.lot.business.strategy.EgsSizing
import com.weldenor.trading.lot.business.strategy.EgsStrategy
import com.weldenor.trading.lot.business.strategy.hasSignalPercentages
import com.weldenor.trading.lot.business.strategy.mergeFolios
import com.weldenor.trading.lot.business.strategy.musterdepot
import com.weldenor.trading.lot.business.strategy.reconcile
import com.weldenor.trading.lot.business.strategy.state.EgsOrderStatus
import com.weldenor.trading.lot.business.strategy.state.EgsStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.egs.FolioButlerClient
import com.weldenor.trading.lot.egs.FolioRequestException
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.EgsMusterdepotRow
import com.weldenor.trading.lot.relayclient.model.EgsOptions
import com.weldenor.trading.lot.relayclient.model.EgsParams
import com.weldenor.trading.lot.relayclient.model.EgsPreview
import com.weldenor.trading.lot.relayclient.model.EgsPreviewAction
import com.weldenor.trading.lot.relayclient.model.EgsResult
import com.weldenor.trading.lot.relayclient.model.EgsResultState
import com.weldenor.trading.lot.relayclient.model.EgsSource
import com.weldenor.trading.lot.relayclient.model.EgsStatus
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.egsScaleFactor
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.coroutines.CancellationException
import kotlin.time.Clock
import mu.KotlinLogging
import java.util.Locale

/**
 * Remote-Bedienung der EGS-Titan-Strategie: Optionen, Vorschau als
 * Arbeitsliste, Ausführung gewählter Aktionen und Abbruch.
 *
 * Der Status wird nicht persistiert: er lebt nur im Speicher dieses Objekts.
 */
object EgsRemoteBinding : RemoteStrategyBinding, CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + catchWithLogging()
) {
    /**
     * Registry entry that fixes the parameter, option and status types this binding works with.
     */
    override val entry: StrategyEntry<EgsParams, EgsOptions, EgsStatus> = LotStrategies.EQUITY_GROWTH_SYSTEM

    /** Das Titan-Entitlement als Live-Zustand. */
    override val licensed: StateFlow<Boolean> =
        LicenseManager.titanEgsLicensedStateState(this)

    /** Insider-Lizenz: nur mit ihr darf die Datenquelle `DB_STRATEGY` gewählt werden. */
    private val insiderLicensed: StateFlow<Boolean> =
        LicenseManager.titanEgsInsiderLicensedState(this)

    private val log = KotlinLogging.logger {}

    /**
     * Status sent to the client; it starts INACTIVE and is written by activate, deactivate and the
     * state collector of a running strategy.
     */
    private val mutableStatus = MutableStateFlow(EgsStatus(phase = StrategyPhase.INACTIVE))

    override val status: StateFlow<EgsStatus> = mutableStatus

    /**
     * Held for the whole of activate and deactivate, so checking runJob and replacing or
     * cancelling it happen as one step.
     */
    private val mutex = Mutex()

    /**
     * Job of the current execution; while it is active, activate answers AlreadyInTargetState and
     * deactivate can cancel it.
     */
    private var runJob: Job? = null

    /* ---------- describe ---------- */

    /**
     * Die Optionen samt vorbelegten Params aus den gespeicherten Bedien-Defaults;
     * `transmitToExchange` bleibt nur gesetzt, wenn die Lizenz es erlaubt.
     */
    override suspend fun describe(): StrategyDescription<*, *> {
        // The cast holds because currentOptions here always builds EgsOptions.
        val options = currentOptions() as EgsOptions
        val defaults = EgsDefaultsStore.load()
        return StrategyDescription(
            defaults = defaults?.let {
                // Capital comes from the computed default capital rather than straight from the
                // store, so a stored scale factor is applied. An unknown stored source name makes
                // valueOf throw, which falls back to TWS.
                EgsParams(
                    accountId = AccountId(it.accountId ?: ""),
                    capital = options.defaultCapital ?: Decimal("0"),
                    transmitToExchange = it.transmitToExchange && storeTransmitAllowed.value,
                    source = runCatching { EgsSource.valueOf(it.source) }.getOrDefault(EgsSource.TWS),
                )
            },
            presets = emptyList(),
            options = options,
        )
    }

    /**
     * Speichert die Params als Bedien-Defaults, samt Skalierungsfaktor über
     * dem Basiskapital.
     */
    private suspend fun storeDefaults(params: EgsParams) {
        // Worked example: capital 50,000 against a base of 100,000 stores a factor of 0.5. If the
        // licensed base later becomes 200,000, currentOptions offers 100,000.
        val scaleBase = LicenseManager.titanEgsBaseCapital ?: EgsStrategy.MUSTERDEPOT_CAPITAL
        val capital = params.capital.toDouble()
        EgsDefaultsStore.store(
            EgsDefaults(
                accountId = params.accountId.value,
                transmitToExchange = params.transmitToExchange,
                source = params.source.name,
                capital = capital.toXBigNum(),
                scaleFactor = capital / scaleBase.toDouble(),
            ),
        )
    }

    override suspend fun currentOptions(): StrategyOptions {
        // Same base as storeDefaults uses, so the stored factor is multiplied back against it.
        val base = LicenseManager.titanEgsBaseCapital ?: EgsStrategy.MUSTERDEPOT_CAPITAL
        val defaults = EgsDefaultsStore.load()
        // Vorrang: gespeicherter Skalierungsfaktor, dann absolutes Capital,
        // dann das Capital der Titan-Strategie, zuletzt das Basiskapital.
        val scaled = defaults?.scaleFactor?.let { (base.toDouble() * it).toXBigNum() }
        // Example: with no stored defaults the capital of the Titan strategy is used, and only if
        // that is null does the base itself become the default.
        val defaultCapital = scaled ?: defaults?.capital
            ?: with(EgsStrategy) { findOrCreateTitanStrategy().capital }
            ?: base
        // Musterdepot frisch vom FolioButler, nur zur Anzeige.
        val musterdepot = loadMusterdepot()
        // sourceSelectable only tells the client whether DB_STRATEGY may be offered;
        // computeReconciliation enforces the same license regardless of what is sent back.
        return EgsOptions(
            accounts = accountRefs(),
            defaultCapital = defaultCapital.toWireDecimal(),
            maxCapital = effectiveMaxCapital(),
            musterdepot = musterdepot.rows,
            musterdepotBaseCapital = musterdepot.baseCapital,
            musterdepotError = musterdepot.error,
            scaleBaseCapital = base.toWireDecimal(),
            sourceSelectable = insiderLicensed.value,
            asOf = Clock.System.now(),
        )
    }

    /** Musterdepot-Zeilen oder der Grund, warum sie fehlen. */
    private data class MusterdepotWire(
        val rows: List<EgsMusterdepotRow>? = null,
        val baseCapital: Decimal? = null,
        val error: RemoteText? = null,
    )

    /**
     * Frischer FolioButler-Abruf für die Options-Tabelle. Fehler enden in
     * einem [RemoteText] statt Rohtext: 401/403 als Lizenzproblem, alles
     * andere als „nicht erreichbar“.
     */
    private suspend fun loadMusterdepot(): MusterdepotWire {
        /**
         * Without a license key no FolioButler call is made and only the error text is returned.
         */
        val licenseKey = PreConfiguration.state.value.licenseKey
            ?: return MusterdepotWire(error = noLicenseKeyText)
        val folio = try {
            mergeFolios(FolioButlerClient(licenseKey).use { it.getFolios().data })
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not turned into an "unreachable" message
            // by the generic catch below.
            throw e
        } catch (e: FolioRequestException) {
            log.warn(e) { "Musterdepot-Laden für Remote-Options fehlgeschlagen (FolioButler-Status ${e.status})" }
            // Only status 401 and 403 are reported as a license problem; every other status reads
            // as unreachable.
            return MusterdepotWire(
                error = if (setOf(401, 403).contains(e.status)) folioUnauthorizedText else folioUnreachableText,
            )
        } catch (e: Exception) {
            log.warn(e) { "Musterdepot-Laden für Remote-Options fehlgeschlagen" }
            return MusterdepotWire(error = folioUnreachableText)
        }
        val base = LicenseManager.titanEgsBaseCapital ?: EgsStrategy.MUSTERDEPOT_CAPITAL
        /**
         * Whether the merged folio carries signal percentages decides the sizing mode passed to
         * musterdepot together with the base capital.
         */
        val usePercentage = folio.hasSignalPercentages()
        val rows = musterdepot(folio, usePercentage, base.toDouble()).map {
            EgsMusterdepotRow(it.symbol, positionLabel(it.position), changeLabel(it.change))
        }
        // Das Basiskapital wird nur im Prozentmodell mitgeliefert.
        return MusterdepotWire(rows = rows, baseCapital = if (usePercentage) base.toWireDecimal() else null)
    }

    /** Position in minimaler Skalierung. */
    private fun positionLabel(position: XBigNum): String = position.toMinScale().toString()

    /** Änderungsspalte: leer, +x oder −x. */
    private fun changeLabel(change: XBigNum): String = when {
        // Zero is compared via compareTo so it yields an empty cell. Negatives get their minus
        // sign from toString: 5 gives "+5" and −5 gives "-5".
        change.compareTo(XBigNum.ZERO) == 0 -> ""
        change > XBigNum.ZERO -> "+" + change.toMinScale()
        else -> change.toMinScale().toString()
    }

    /**
     * Capital-Limit = `10 × MUSTERDEPOT_CAPITAL`, außer die Lizenz setzt ein
     * tieferes Limit; [maxCapital] dient als Rückfall.
     */
    private fun effectiveMaxCapital(): Decimal {
        // Example: a license cap of 5 × MUSTERDEPOT_CAPITAL wins over 10 ×, while a license cap
        // above 10 × or none leaves 10 ×. If the result cannot become a wire decimal, maxCapital
        // is returned.
        val operatorCap = EgsStrategy.MUSTERDEPOT_CAPITAL * 10.toXBigNum()
        val licenseCap = LicenseManager.titanEgsMaxCapital
        val effective = if (licenseCap != null && licenseCap < operatorCap) licenseCap else operatorCap
        return effective.toWireDecimal() ?: maxCapital
    }

    /* ---------- preview ---------- */

    /**
     * Die Arbeitsliste zu den Params: dieselbe Reconciliation wie bei
     * [activate], serialisiert als tickbare Aktionen mit inhaltlichen IDs.
     */
    override suspend fun preview(params: StrategyParams): JsonObject {
        // Errors from computeReconciliation (scale limit, missing key, FolioButler failure)
        // propagate from here as IllegalStateException. A missing or unhealthy desk still yields a
        // preview; with source TWS it reconciles against an empty snapshot.
        params as EgsParams
        val rows = computeReconciliation(params, deskFor(params)).first
        // IDs depend on row and action order, which activate reproduces by calling identify on a
        // fresh reconciliation.
        val actions = identify(rows).map { toPreviewAction(it) }
        // The "nothing to do" text, German and bilingual, is set only when no action was derived.
        return lotJson.encodeToJsonElement(
            EgsPreview.serializer(),
            EgsPreview(
                actions,
                if (actions.isEmpty()) nothingToDoText.de else null,
                Clock.System.now(),
                if (actions.isEmpty()) nothingToDoText else null,
            ),
        ).jsonObject
    }

    /* ---------- activate ---------- */

    /**
     * Führt nur die gewählten Aktionen aus, die aus den Params frisch wieder
     * ableitbar sind; ist keine davon mehr vorhanden, gilt die Vorschau als
     * veraltet.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult {
        return mutex.withLock {
            params as EgsParams
            // A second activation while a run is active changes nothing and reports the current
            // status.
            if (runJob?.isActive == true) {
                return TransitionResult.AlreadyInTargetState(status.value)
            }
            // Execution needs a healthy desk whose orders are available, whereas preview works
            // without one.
            val desk = deskFor(params)?.takeIf { it.orders != null }
                ?: return rejected(noTwsExecutionText)

            // Checked here so a violation becomes a Rejected result instead of the exception
            // computeReconciliation would throw.
            EgsStrategy.scaleLimitViolation(egsScaleFactor(params.capital), LicenseManager.titanEgsMaxCapital)
                ?.let { return TransitionResult.Rejected(it.renderEgs(Locale.GERMAN), it.remoteText()) }

            val selected = params.selectedActionIds.toSet()
            if (selected.isEmpty()) {
                return rejected(noActionsSelectedText)
            }
            val (reconciliation, snapshot) = computeReconciliation(params, desk)
            // Example: preview listed X|A|10 and X|A|10#1 and only #1 was ticked. If the fresh run
            // yields only one such close, it is X|A|10, nothing matches, and previewStaleText is
            // returned.
            val chosen = identify(reconciliation).filter { it.id in selected }
            if (chosen.isEmpty()) {
                return rejected(previewStaleText)
            }
            // Chosen actions are regrouped per row, and each row is copied to carry only its
            // ticked actions, so unticked actions of the same row are not executed.
            val rowsToRun = chosen
                .groupBy { it.row }
                .map { (row, actions) -> row.copy(actions = actions.map { it.action }) }
            // Defaults are stored only after every check has passed, just before the run starts.
            storeDefaults(params)
            mutableStatus.update {
                EgsStatus(
                    StrategyPhase.ACTIVATING, params, Clock.System.now(),
                    executingText.de, executingText,
                )
            }
            val strategy = EgsStrategy()
            // Started before the run so the strategy's states are projected into the status. It is
            // cancelled in the finally below whether execution ends, fails or is cancelled.
            val collector = launch {
                strategy.state.collect { state -> mutableStatus.value = project(state, params) }
            }
            runJob = launch {
                try {
                    // cancelVia gets the same snapshot the chosen actions were derived from.
                    strategy.execute(desk, rowsToRun, params.transmitToExchange, EgsDeskSource.cancelVia(desk, snapshot))
                } finally {
                    collector.cancel()
                }
            }
            log.info { "Titan remote ausgeführt: ${rowsToRun.sumOf { it.actions.size }} Aktionen" }
            // Returns right after launching; the status may still be ACTIVATING or already
            // projected, since both jobs run on the IO dispatcher.
            TransitionResult.Applied(status.value)
        }
    }

    /** Ablehnung mit deutschem Text und zweisprachigem [RemoteText]. */
    private fun rejected(message: RemoteText) =
        TransitionResult.Rejected(message.de, message)

    /* ---------- deactivate ---------- */

    /** Bricht einen laufenden Remote-Lauf ab. */
    override suspend fun deactivate(): TransitionResult {
        return mutex.withLock {
            val job = runJob
            // No job, or a finished one, means there is nothing to cancel.
            if (job == null || !job.isActive) {
                return TransitionResult.AlreadyInTargetState(status.value)
            }
            // Cancelling runJob also ends the collector through its finally block. The status is
            // then set INACTIVE, and copy keeps params, start time and results.
            job.cancel()
            mutableStatus.update {
                it.copy(
                    phase = StrategyPhase.INACTIVE,
                    message = executionCancelledText.de,
                    messageText = executionCancelledText,
                )
            }
            TransitionResult.Applied(status.value)
        }
    }

    /** Der gewählte Account als gesunder [Desk]. */
    private fun deskFor(params: EgsParams): Desk? =
        ConnectionManager.desks.value[AccountKey(params.accountId.value)]
            ?.takeIf { it.healthy }

    /**
     * Reconciliation gegen die frisch vom FolioButler geladenen Folios.
     * Positionen und offene Orders kommen aus TWS oder, nur mit
     * Insider-Lizenz, aus der DB-Strategie.
     */
    private suspend fun computeReconciliation(
        params: EgsParams,
        desk: Desk?,
    ): Pair<List<EgsRow>, EgsDeskSnapshot> {
        // The scale factor derived from the capital is checked against the license maximum first,
        // so a violation aborts before any network call.
        val scale = egsScaleFactor(params.capital)
        EgsStrategy.scaleLimitViolation(scale, LicenseManager.titanEgsMaxCapital)?.let { violation ->
            throw IllegalStateException(violation.renderEgs(Locale.GERMAN))
        }
        val accountId = params.accountId.value
        val licenseKey = PreConfiguration.state.value.licenseKey
            ?: throw IllegalStateException("Kein LicenseKey angegeben")
        val folios = try {
            FolioButlerClient(licenseKey).use { folioClient -> folioClient.getFolios().data }
        } catch (e: FolioRequestException) {
            when (e.status) {
                // Same mapping as loadMusterdepot: 401 and 403 become a license message, while any
                // other status or exception becomes "not reachable".
                401, 403 -> throw IllegalStateException("Lizenz ungültig oder ohne EGS-Berechtigung.", e)
                else -> throw IllegalStateException("Signal Server nicht erreichbar.", e)
            }
        } catch (e: Exception) {
            throw IllegalStateException("Signal Server nicht erreichbar.", e)
        }
        val folio = mergeFolios(folios)
        // The requested source applies only with the insider license; otherwise TWS is used
        // without notice.
        val source = params.source.takeIf { insiderLicensed.value } ?: EgsSource.TWS
        // Used when source is TWS and no healthy desk was given, so reconcile sees no positions
        // and no open orders.
        val empty = EgsDeskSnapshot(emptyList(), emptyList(), emptyMap())
        val snapshot = when (source) {
            EgsSource.TWS ->
                desk?.let { EgsDeskSource.load(it) } ?: empty
            EgsSource.DB_STRATEGY -> {
                // Positions and open orders are loaded by account ID from the DB strategy; the
                // third snapshot component stays empty.
                val (positions, openOrders) = EgsDbSource.load(accountId)
                EgsDeskSnapshot(positions, openOrders, emptyMap())
            }
        }
        val twsPositions = snapshot.positions
        val twsOpenOrders = snapshot.openOrders
        // Aktuelle Wanduhrzeit in New York.
        val nowNy = now().toLocalDateTime(newYorkTimezone)
        // Sizing uses the requested capital and whether the merged folio has signal percentages.
        val sizing = EgsSizing(folio.hasSignalPercentages(), params.capital.toDouble())
        // The snapshot is returned alongside the rows so activate can hand it to cancelVia.
        return reconcile(accountId, twsPositions, twsOpenOrders, folio, sizing, nowNy) to snapshot
    }

    /* ---------- Aktions-IDs ---------- */

    /** Eine Aktion samt ihrer stabilen ID und ihrer Zeile. */
    private data class IdentifiedAction(
        val id: String,
        val row: EgsRow,
        val action: EgsAction,
    )

    /**
     * IDs sind inhaltlich: `C|<symbol>|<orderId>` / `O|<assetKey>|…` /
     * `X|<assetKey>|<size>`. Inhaltsgleiche Aktionen erhalten in ihrer
     * Reihenfolge ein Suffix `#n` und bleiben so einzeln wählbar.
     */
    private fun identify(rows: List<EgsRow>): List<IdentifiedAction> {
        /**
         * Counts how often each base ID has appeared so far, across all rows.
         */
        val seen = HashMap<String, Int>()
        return rows.flatMap { row ->
            row.actions.map { action ->
                val base = contentId(row, action)
                val n = seen.getOrPut(base) { 0 }
                seen[base] = n + 1
                // Example: three identical closes of asset A with size 10 get X|A|10, X|A|10#1 and
                // X|A|10#2, so the first occurrence keeps the bare ID.
                IdentifiedAction(id = if (n == 0) base else "$base#$n", row = row, action = action)
            }
        }
    }

    /**
     * Every field of an Open is part of its ID, so a change in type, size, limit, open-price flag
     * or strategyId between preview and activate leaves the old ID unmatched.
     */
    private fun contentId(row: EgsRow, action: EgsAction): String = when (action) {
        is EgsAction.Cancel -> "C|${row.symbol}|${action.orderId}"
        // Alle Open-Parameter gehen in den Schlüssel ein.
        is EgsAction.Open -> "O|${action.assetKey}|" +
            "${action.type}|${action.size.toMinScale()}|${action.limitPrice}|${action.resolveOpenPrice}|" +
            action.strategyId
        is EgsAction.Close -> "X|${action.assetKey}|${action.size.toMinScale()}"
    }

    /* ---------- Serialisierung ---------- */

    private fun toPreviewAction(identified: IdentifiedAction): EgsPreviewAction = when (val a = identified.action) {
        is EgsAction.Cancel -> EgsPreviewAction(
            id = identified.id,
            symbol = identified.row.symbol,
            kind = "Storno",
            size = a.size.toMinScale().toString(),
            limit = "—",
            statusLabel = identified.row.status.wireLabel(),
            highlight = identified.row.status.highlight,
            statusLabelText = identified.row.status.wireLabelText(),
        )

        is EgsAction.Open -> EgsPreviewAction(
            id = identified.id,
            symbol = identified.row.symbol,
            kind = a.type.name,
            size = a.size.toMinScale().toString(),
            limit = when {
                // MKT orders show no limit, an order resolved at the opening price shows @Open,
                // and otherwise the limit price is shown, or a dash when it is null.
                a.type == EgsOrderType.MKT -> "—"
                a.resolveOpenPrice -> "@Open"
                else -> a.limitPrice?.toString() ?: "—"
            },
            statusLabel = identified.row.status.wireLabel(),
            highlight = identified.row.status.highlight,
            statusLabelText = identified.row.status.wireLabelText(),
        )

        is EgsAction.Close -> EgsPreviewAction(
            id = identified.id,
            symbol = identified.row.symbol,
            kind = "MKT",
            size = a.size.toMinScale().toString(),
            limit = "—",
            statusLabel = identified.row.status.wireLabel(),
            highlight = identified.row.status.highlight,
            statusLabelText = identified.row.status.wireLabelText(),
        )
    }

    /** Deutsche Beschriftung einer Arbeitslisten-Zeile. */
    private fun EgsRowStatus.wireLabel(): String = renderEgsRowStatus(Locale.GERMAN)

    /** Zeilenbeschriftung als [RemoteText]. */
    private fun EgsRowStatus.wireLabelText(): RemoteText = remoteText { renderEgsRowStatus(it) }

    /** EGS-Zustand → Wire-Status: Phase, Meldung und die Ergebnisse der Orders. */
    private fun project(state: EgsStrategyState, params: EgsParams): EgsStatus = EgsStatus(
        phase = when (state.status) {
            is StrategyStatus.Error -> StrategyPhase.ERROR
            is StrategyStatus.Running -> StrategyPhase.ACTIVE
            else -> StrategyPhase.ACTIVE
        },
        activeParams = params,
        since = status.value.since,
        message = state.message?.render(Locale.GERMAN),
        messageText = state.message?.remoteText(),
        results = state.orderResults.map {
            // Each order result keeps its symbol. Only Rejected and Failed carry a detail, and
            // only Failed also gets a bilingual detailText. since is copied from the current
            // status, so it keeps the start time set at ACTIVATING.
            EgsResult(
                symbol = it.symbol,
                state = when (it.status) {
                    is EgsOrderStatus.Pending -> EgsResultState.PENDING
                    is EgsOrderStatus.Working -> EgsResultState.WORKING
                    is EgsOrderStatus.Filled -> EgsResultState.FILLED
                    is EgsOrderStatus.Cancelled -> EgsResultState.CANCELLED
                    is EgsOrderStatus.NotTransmitted -> EgsResultState.NOT_TRANSMITTED
                    is EgsOrderStatus.Rejected -> EgsResultState.REJECTED
                    is EgsOrderStatus.Failed -> EgsResultState.FAILED
                },
                detail = when (val s = it.status) {
                    is EgsOrderStatus.Rejected -> s.reason
                    is EgsOrderStatus.Failed -> s.reason.render(Locale.GERMAN)
                    else -> null
                },
                detailText = (it.status as? EgsOrderStatus.Failed)?.reason?.remoteText(),
            )
        },
    )

    /** Obergrenze `10 × MUSTERDEPOT_CAPITAL`, mit 1'000'000 als Rückfall. */
    val maxCapital: Decimal = (EgsStrategy.MUSTERDEPOT_CAPITAL * 10.toXBigNum()).toWireDecimal() ?: Decimal("1000000")

    /**
     * Bilingual messages; rejections and previews pass the German text as the plain message and
     * the whole RemoteText for the client.
     */
    private val noTwsExecutionText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Ausführung nicht möglich.",
        en = "The desktop has no TWS connection — execution not possible.",
    )
    private val noActionsSelectedText = RemoteText(
        de = "Keine Aktionen ausgewählt.",
        en = "No actions selected.",
    )
    private val previewStaleText = RemoteText(
        de = "Vorschau veraltet — bitte neu laden (Aktionen nicht mehr vorhanden).",
        en = "Preview outdated — please reload (actions no longer available).",
    )
    private val nothingToDoText = RemoteText(
        de = "Nichts zu tun — alles synchron.",
        en = "Nothing to do — everything in sync.",
    )
    private val executingText = RemoteText(
        de = "Führe Abgleich aus …",
        en = "Executing reconciliation …",
    )
    private val executionCancelledText = RemoteText(
        de = "Ausführung abgebrochen.",
        en = "Execution cancelled.",
    )
    private val noLicenseKeyText = RemoteText(
        de = "Kein LicenseKey angegeben.",
        en = "No license key configured.",
    )
    /**
     * Same German wording as the exceptions in computeReconciliation, so options and preview
     * report FolioButler failures alike.
     */
    private val folioUnauthorizedText = RemoteText(
        de = "Lizenz ungültig oder ohne EGS-Berechtigung.",
        en = "License invalid or without EGS entitlement.",
    )
    private val folioUnreachableText = RemoteText(
        de = "Signal Server nicht erreichbar.",
        en = "Signal server not reachable.",
    )

    /** Ob `transmitToExchange` aus den gespeicherten Defaults übernommen werden darf. */
    private val storeTransmitAllowed: StateFlow<Boolean> =
        LicenseManager.featureStoreTransmitState(this)
}
