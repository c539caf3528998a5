package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.now
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AccountBalance
import com.weldenor.trading.common.contract.Execution
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.PnlSnapshot
import com.weldenor.trading.common.contract.Position
import com.weldenor.trading.ib.tws.api.command.AccountUpdatesMultiCommand
import com.weldenor.trading.ib.tws.api.command.PnLCommand
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Portfolio-Sicht aus der TWS über die Positionen-Verbindung
 * ([TwsPurpose.ORDER_POSITIONS]).
 *
 * Positionen liefert der [PositionsProvider]; Ausführungen stammen aus dem
 * Katalog. Kontostand und PnL sind **Snapshot**-Reads.
 */
class TwsPortfolioManager(private val catalog: TwsContractCatalog) : IPortfolioManager {

    // ───────────────────────── Positionen ─────────────────────────

    override suspend fun getPositions(accountId: String?): List<Position> =
        PositionsProvider(catalog.connectionProvider, catalog).getPositions(accountId)

    // ───────────────────────── Ausführungen ─────────────────────────

    override suspend fun getExecutions(
        accountId: String?, from: Instant?, to: Instant?,
    ): List<Execution> {
        // The from bound is passed to the catalog, while the to bound is applied here and is
        // inclusive. sortedBy is stable, so executions with equal timestamps keep the catalog's
        // order.
        val executions = catalog.getExecutions(accountId, from).toList()
        return executions
            .filter { to == null || it.timestamp <= to }
            .sortedBy { it.timestamp }
    }

    // ───────────────────────── Kontostand ─────────────────────────

    /**
     * Kontostand aus den AccountUpdatesMulti-Werten der TWS, jeweils in der
     * Konto-Basis (`BASE`):
     *  - `RealCurrency` — Währung (sonst `USD`);
     *  - `NetLiquidationByCurrency` — Nettoliquidationswert, Cash und Positionen (sonst `0`);
     *  - `GrossPositionValue` — Brutto-Positionswert (von der TWS in der Kontowährung, nicht `BASE`, gemeldet).
     *
     * Die übrigen Felder bleiben `null`, nicht `0`: null sagt, dass der Wert
     * nicht bekannt ist.
     */
    override suspend fun getBalance(accountId: String?): AccountBalance {
        val account = resolveAccount(accountId)
        // first() stops collecting as soon as an AccountValues message arrives, which ends the
        // subscription. Other message types are skipped, and there is no time limit here.
        val snapshot = catalog.connectionProvider
            .withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
                con.subscribeAccountUpdatesMulti(arrayOf(account))
                    .first { it is AccountUpdatesMultiCommand.AccountValues } as AccountUpdatesMultiCommand.AccountValues
            }
        val values = snapshot.values
        // Only entries whose currency is BASE are considered. A value that does not parse yields
        // null, so the fallback or null field applies.
        fun baseValue(key: String): XBigNum? =
            values.firstOrNull { it.key == key && it.currency.equals("BASE", true) }
                ?.value?.toXBigNumOrNull()

        return AccountBalance(
            accountId = account,
            currency = values.firstOrNull {
                it.key == "RealCurrency" && it.currency.equals("BASE", true)
            }?.value ?: "USD",
            netLiquidation = baseValue("NetLiquidationByCurrency") ?: XBigNum.ZERO,
            grossPositionValue = values.firstOrNull { it.key == "GrossPositionValue" }?.value?.toXBigNumOrNull(),
            dividendGrossEarnings = null, // siehe KDoc
            accruedDividends = null, // siehe KDoc
            timestamp = now(),
        )
    }

    // ───────────────────────── PnL ─────────────────────────

    /**
     * Aktueller PnL als Snapshot: der erste Wert, der nicht „alles 0" ist;
     * kommt binnen 3 Sekunden keiner, der erste Wert überhaupt.
     */
    suspend fun getPnl(accountId: String?): PnlSnapshot {
        // A single subscription is read here, and its first reading is kept, including an initial
        // zero. Only when no reading at all arrives in the window is a new subscription read.
        val account = resolveAccount(accountId)
        // Kurzes Fenster (3 s) für einen Wert ungleich „alles 0", danach der erste
        // (ggf. 0-)Reading — damit ein Call nicht ewig hängt.
        return catalog.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            var firstReading: PnlSnapshot? = null
            withTimeoutOrNull(3.seconds) {
                con.subscribePnL(account)
                    .map { it.toSnapshot(account) }
                    .first { firstReading = firstReading ?: it; !it.isZero() }
            } ?: firstReading
                ?: con.subscribePnL(account).map { it.toSnapshot(account) }.first()
        }
    }

    /**
     * Live-PnL-Stream über die Positionen-Verbindung. Ein „alles 0"-Reading
     * wird nur als allererster Wert übersprungen.
     */
    override fun pnlFlow(accountId: String?, every: Duration): Flow<PnlSnapshot> = flow {
        // The account is resolved inside the flow, so this happens again on every collection
        // rather than once when the flow is built.
        val account = resolveAccount(accountId)
        // Only the reading at index 0 is dropped when it is all zero. Later zero readings pass, so
        // a genuine flat PnL still reaches collectors after the first value.
        catalog.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            emitAll(
                con.subscribePnL(account)
                    .map { it.toSnapshot(account) }
                    .withIndex()
                    .filter { (i, it) -> !(i <= 0 && it.isZero()) }
                    .map { it.value },
            )
        }
    }

    /** Tages-PnL 0 und unrealisierter/realisierter PnL 0 (fehlend gilt als 0). */
    internal fun PnlSnapshot.isZero(): Boolean =
        daily == XBigNum.ZERO &&
            (unrealized ?: XBigNum.ZERO) == XBigNum.ZERO &&
            (realized ?: XBigNum.ZERO) == XBigNum.ZERO

    internal fun PnLCommand.Result.toSnapshot(
        account: String,
    ) = PnlSnapshot(
        accountId = account,
        daily = dailyPnL,
        unrealized = unrealizedPnL,
        realized = realizedPnL,
        timestamp = now(),
    )

    // ───────────────────────── Hilfen ─────────────────────────

    /** Das eigene Konto bei nur einem verwalteten; sonst Pflicht. */
    private suspend fun resolveAccount(accountId: String?): String {
        // An explicit id is used as given. The managed-accounts list is only fetched when no id is
        // passed.
        if (accountId != null) return accountId
        val accounts = catalog.connectionProvider
            .withConnection(TwsPurpose.ORDER_POSITIONS) { it.managedAccounts() }
        // With zero or several managed accounts, the call fails with IllegalArgumentException
        // listing the count and the ids. For example, two accounts give "verwaltet 2: [...]".
        return accounts.singleOrNull()
            ?: throw IllegalArgumentException(
                "Kontostand/PnL brauchen ein Konto; die TWS verwaltet " +
                    "${accounts.size}: " +
                    accounts,
            )
    }

    /**
     * Any exception from the constructor becomes null, not only format errors.
     */
    private fun String.toXBigNumOrNull(): XBigNum? =
        runCatching { XBigNum(this) }.getOrNull()
}
