package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.common.contract.PositionsReport
import com.weldenor.trading.common.contract.UnresolvedPosition
import com.weldenor.trading.common.contract.UnresolvedReason
import com.weldenor.trading.ib.tws.api.PositionKey
import com.weldenor.trading.ib.tws.api.TwsDisconnectedException
import com.weldenor.trading.ib.tws.api.RawPositionsSnapshot
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Liefert den Positionsbestand als [PositionsReport].
 *
 * Operationen:
 * - [reports] (Flow) – Hauptablauf: pro Positions-Snapshot der TWS-Verbindung wird ein
 *   frischer [PositionsReport] emittiert.
 * - [getPositionsReport] (suspend) – Convenience: nimmt das erste Update der Flow.
 *
 * Intern je Update:
 *  1. optional nach Konto filtern;
 *  2. nur unterstützte Instrumentenarten (`FOP`, `FUT`, `IND`, `OPT`, `STK`) übersetzen;
 *  3. je Position Kontraktdetails über den [ContractDetailsResolver] per conId nachschlagen;
 *  4. Identität → Domänenobjekt ([Contract]) übersetzen;
 *  5. zusammensetzen zum Report; Positionen ohne Kontraktdetails oder ohne
 *     unterstützte Instrumentenart erscheinen dort mit Grund statt verworfen.
 */
internal class PositionsProvider(
    private val connectionProvider: ITwsConnectionProvider,
    private val resolver: ContractDetailsResolver,
) {
    private val log = KotlinLogging.logger {}

    /** Einmaliger Positionsbericht (erstes Update der [reports]-Flow). */
    suspend fun getPositionsReport(accountId: String?): PositionsReport =
        reports(accountId).first()

    /**
     * Flow aus Positions-Snapshots: pro Update ein frischer [PositionsReport].
     * Übersetzte Kontraktpositionen bleiben als Objekte erhalten und werden bei
     * unverändertem Bestand nicht erneut gegen TWS aufgelöst; Positionen ohne
     * Übersetzbarkeit erscheinen als Restposten [PositionsReport.unresolved].
     *
     * @param accountId optionaler Konto-Filter; `null` = alle Konten im Bericht.
     */
    fun reports(accountId: String?): Flow<PositionsReport> = flow {
        connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            var resolved = HashMap<PositionKey, Resolved>()
            con.rawPositionsSnapshots().collect { snapshot ->
                val raw = snapshot.positions
                    .filterValues { accountId == null || it.account == accountId }
                // The map is rebuilt from the filtered snapshot each time, so positions that
                // vanished or belong to another account drop out; an entry is reused only when its
                // source equals the new response, otherwise the position is resolved again against
                // TWS.
                resolved = raw.mapValuesTo(HashMap(raw.size)) { (key, pos) ->
                    resolved[key]?.takeIf { it.source == pos } ?: resolve(pos)
                }
                // Every snapshot emits a report, even if nothing changed, carrying the snapshot's
                // receive time.
                emit(toReport(resolved.values, snapshot))
            }
        }
    }

    private fun toReport(
        entries: Collection<Resolved>,
        snapshot: RawPositionsSnapshot,
    ): PositionsReport =
        PositionsReport(
            positions = entries.mapNotNull { it.position },
            unresolved = entries.mapNotNull { it.unresolved },
            receivedAt = snapshot.receivedAt,
        )

    private suspend fun resolve(pos: PositionResponse): Resolved {
        // Unsupported kinds are reported before any TWS lookup, so no contract details are
        // requested for them.
        if (pos.secType !in SUPPORTED_SEC_TYPES) {
            log.warn {
                "Position mit nicht unterstütztem secType=${pos.secType} " +
                    "(account=${pos.account}, conId=${pos.conId}, ${pos.symbol}) – im Bericht als unaufgelöst"
            }
            return Resolved(
                source = pos,
                position = null,
                unresolved = pos.unresolved(
                    UnresolvedReason.UnsupportedInstrument,
                    "secType ${pos.secType} ist nicht im Kontraktmodell",
                ),
            )
        }

        val details = resolver.getContractDetailsByConId(pos.conId)
        // A null from the resolver means no details exist for this conId; the position is kept in
        // the report with a reason rather than dropped.
        if (details == null) {
            log.warn {
                "Keine Kontraktdetails zu conId=${pos.conId} " +
                    "(account=${pos.account}, ${pos.symbol}) – im Bericht als unaufgelöst"
            }
            return Resolved(
                source = pos,
                position = null,
                unresolved = pos.unresolved(
                    UnresolvedReason.ContractDetailsUnavailable,
                    "TWS liefert keine Kontraktdetails zu conId ${pos.conId}",
                ),
            )
        }

        return try {
            val ident: ContractIdent = resolver.getContractIdent(details)
            val contract = ident.createDomainObject()
            Resolved(pos, Position(contract, pos.position, averagePrice(pos, contract, details)), null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: TwsDisconnectedException) {
            // Verbindungsabbruch nicht als unaufgelöste Position verstecken
            throw e
        } catch (e: IllegalArgumentException) {
            log.warn { "Position conId=${pos.conId} (account=${pos.account}) nicht übersetzbar: ${e.message}" }
            Resolved(
                source = pos,
                position = null,
                unresolved = pos.unresolved(UnresolvedReason.InvalidBrokerData, e.message),
            )
        } catch (e: IllegalStateException) {
            // IllegalStateException from the identity or domain translation is treated like bad
            // broker data, so one faulty position leaves the others in the report.
            log.warn { "Position conId=${pos.conId} (account=${pos.account}) nicht übersetzbar: ${e.message}" }
            Resolved(
                source = pos,
                position = null,
                unresolved = pos.unresolved(UnresolvedReason.InvalidBrokerData, e.message),
            )
        }
    }

    /**
     * Holds exactly one of position or unresolved; source is kept so the next snapshot can detect
     * an unchanged position and skip resolving it.
     */
    private class Resolved(
        val source: PositionResponse,
        val position: Position?,
        val unresolved: UnresolvedPosition?,
    )

    /**
     * The local symbol is preferred when present, falling back to the plain symbol; the conId
     * serves as the broker reference.
     */
    private fun PositionResponse.unresolved(reason: UnresolvedReason, description: String?) =
        UnresolvedPosition(
            account = account,
            brokerInstrumentRef = conId.toString(),
            secType = secType,
            symbol = localSymbol ?: symbol,
            quantity = position,
            reason = reason,
            description = description,
        )

    /**
     * Durchschnittspreis pro Einheit aus der avgCost-Angabe von TWS.
     *
     * Optionen: avgCost gilt pro Kontrakt, daher wird durch den Multiplikator
     * der Kontraktdetails geteilt.
     */
    private fun averagePrice(
        pos: PositionResponse,
        contract: Contract,
        details: ContractDetailsResponse,
    ): XBigNum {
        /**
         * A missing avgCost or multiplier throws IllegalArgumentException, which resolve turns
         * into an InvalidBrokerData entry instead of failing the whole report.
         */
        val avgCost = pos.avgCost
            ?: throw IllegalArgumentException("avgCost fehlt für conId ${pos.conId}")
        /**
         * For an option, avgCost is per contract, so it is divided by the multiplier: avgCost 250
         * with multiplier 100 gives a price of 2.5 per unit. Other kinds pass avgCost through
         * unchanged.
         */
        return when (contract) {
            is Option -> avgCost / XBigNum(
                details.multiplier
                    ?: throw IllegalArgumentException("Kontraktdetails ${pos.conId} ohne multiplier"),
            )
            else -> avgCost
        }
    }

    companion object {
        private val SUPPORTED_SEC_TYPES = setOf("FOP", "FUT", "IND", "OPT", "STK")
    }
}
