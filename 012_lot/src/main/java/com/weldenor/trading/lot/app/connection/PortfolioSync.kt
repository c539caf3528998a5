/*
 * Keeps each connected account's balance and PnL flowing to the app as events through
 * EventManager. A collector on the accounts flow starts one sync job for each account that has
 * both a portfolio and a number. It cancels jobs whose keys leave the map. Each sync sends a
 * balance snapshot, then polls the balance at a fixed interval and forwards the PnL stream.
 */
package com.weldenor.trading.lot.app.connection

import com.weldenor.trading.common.contract.AccountBalance
import com.weldenor.trading.common.desk.Account
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Connections
import com.weldenor.trading.lot.business.event.AccountBaseCurrenciesEvent
import com.weldenor.trading.lot.business.event.AccountPnlEvent
import com.weldenor.trading.lot.business.event.AccountValueRow
import com.weldenor.trading.lot.business.event.AccountValueUpdateEvent
import com.weldenor.trading.lot.business.event.AccountValuesEvent
import com.weldenor.trading.lot.common.event.EventManager

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bindet Kontostand und PnL-Strom jedes Kontos mit Portfolio und Kontonummer in die App ein.
 * Pro Konto läuft ein Job; verschwindet ein Konto aus den Verbindungen, wird sein Job
 * abgebrochen.
 */
class PortfolioSync(
    private val connections: Connections,
    scope: CoroutineScope,
    private val balanceEvery: Duration = 30.seconds,
) {

    private val logger = KotlinLogging.logger {}

    /**
     * Only the accounts collector uses this map, with keys from account.ref. A finished job's
     * entry stays here, so that account is not restarted until it leaves the map and comes back.
     */
    private val jobs = mutableMapOf<AccountKey, Job>()

    init {
        scope.launch {
            // Each emission is the full current set of accounts. Jobs for keys that are no longer
            // present are cancelled first, then jobs for new accounts are launched.
            connections.accounts.collect { accounts ->
                (jobs.keys - accounts.keys).forEach { jobs.remove(it)?.cancel() }

                accounts.values.forEach { account ->
                    if (!jobs.containsKey(account.ref)
                        && account.portfolio != null
                        && account.number != null
                    ) {
                        // Launched as a child of the collector coroutine, so cancelling the outer
                        // scope also ends every sync.
                        jobs[account.ref] = launch {
                            sync(account)
                        }
                    }
                }

            }
        }
    }

    /**
     * Führt einen einzelnen Account an der [portfolio]-Schnittstelle: Kontostand per Abfrage,
     * PnL per Strom.
     */
    private suspend fun sync(account: Account) = coroutineScope {
        // Copied into locals so they can be used as non-null; sync returns at once if either is
        // null.
        val portfolio = account.portfolio ?: return@coroutineScope
        val accountNumber = account.number ?: return@coroutineScope
        try {
            val balance = portfolio.getBalance(accountNumber)
            EventManager.fireEvent(AccountBaseCurrenciesEvent(mapOf(accountNumber to balance.currency)))
            EventManager.fireEvent(AccountValuesEvent(listOf(balance.toRow())))
            logger.info { "Konto $accountNumber: NetLiq ${balance.netLiquidation} ${balance.currency}" }
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below does not swallow cancellation. Any other
            // failure only skips the snapshot, and polling still starts.
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Konto $accountNumber: Kontostand nicht abrufbar" }
        }
        launch {
            while (true) {
                // The delay comes first, so with the default the first refresh arrives 30 seconds
                // after the snapshot. A failed poll just waits for the next round.
                delay(balanceEvery)
                try {
                    val balance = portfolio.getBalance(accountNumber)
                    EventManager.fireEvent(AccountValueUpdateEvent(balance.toRow()))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.debug { "Konto $accountNumber: Kontostand-Update fehlgeschlagen: ${e.message}" }
                }
            }
        }
        // Runs beside the polling loop, and if the stream ends or fails only this child stops. The
        // loop never exits, so sync returns only when cancelled.
        launch {
            try {
                portfolio.pnlFlow(accountNumber).collect { pnl ->
                    EventManager.fireEvent(AccountPnlEvent(accountNumber, pnl.daily, pnl.unrealized, pnl.realized))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.warn(e) { "Konto $accountNumber: PnL-Strom beendet" }
            }
        }
    }

    /**
     * A null netLiquidation gives a row with a null value; the row is still sent.
     */
    private fun AccountBalance.toRow() = AccountValueRow(
        accountId = accountId,
        key = "NetLiquidation",
        value = netLiquidation?.toString(),
        currency = currency,
    )

}
