/*
 * Subscribes to account values and per-account PnL on the TWS connection and republishes each item
 * as an event through EventManager. The managed accounts are read once. Account values for all
 * accounts come from one shared subscription, while PnL comes from one subscription per account.
 * Each subscription is collected in its own coroutine, built inside reconnectingFlow with the
 * connection's phase. Rows are converted with the task's toRow extension, so the task must be
 * passed in.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.ib.tws.api.TwsLiveConnection
import com.weldenor.trading.ib.tws.api.command.AccountUpdatesMultiCommand
import com.weldenor.trading.ib.tws.api.reconnectingFlow
import com.weldenor.trading.ib.tws.contract.ib.TwsContractCatalog
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.business.event.AccountPnlEvent
import com.weldenor.trading.lot.business.event.AccountValueUpdateEvent
import com.weldenor.trading.lot.business.event.AccountValuesEvent
import com.weldenor.trading.lot.common.event.EventManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.syncConnection(
    cm: TwsContractManager,
    task: TwsSynchronisationTask
) {
    (cm as TwsContractCatalog).useConnection { tws ->
        val accounts = tws.managedAccounts()
        if (accounts.isEmpty()) {
            TwsSynchronisationTask.logger.warn {
                "TWS meldet keine verwalteten Konten — Kontowerte und PnL werden nicht abonniert"
            }
        } else {
            TwsSynchronisationTask.logger.info { "Verfügbare TWS-Konten: ${accounts.sorted()}" }
        }

        // With no managed accounts, neither this block nor the per-account loop below launches
        // anything, so only the warning remains.
        if (accounts.isNotEmpty()) {
            launch {
                reconnectingFlow((tws as TwsLiveConnection).phase) {
                    tws.subscribeAccountUpdatesMulti(accounts.toTypedArray())
                }.collect { item ->
                    when (item) {
                        is AccountUpdatesMultiCommand.AccountValues -> {
                            val rows = item.values
                            TwsSynchronisationTask.logger.info {
                                "Account-Werte-Snapshot: ${rows.size} Zeilen für ${rows.mapNotNull { it.accountName }.distinct().sorted()}"
                            }
                            // A snapshot becomes a single AccountValuesEvent carrying every row,
                            // and with(task) brings the task's toRow extension into scope.
                            EventManager.fireEvent(AccountValuesEvent(rows.map { with(task) { it.toRow() } }))
                        }

                        is AccountUpdatesMultiCommand.AccountValueUpdate -> {
                            TwsSynchronisationTask.logger.debug {
                                "Account-Wert-Update: ${item.response.accountName} ${item.response.key}=${item.response.value} ${item.response.currency}"
                            }
                            // A single changed value is sent on its own as an
                            // AccountValueUpdateEvent rather than as part of a snapshot.
                            EventManager.fireEvent(AccountValueUpdateEvent(with(task) { item.response.toRow() }))
                        }
                    }
                }
            }
        }

        // This opens one PnL subscription per account, so three accounts give three coroutines,
        // each firing AccountPnlEvent with its own account id.
        accounts.forEach { accountId ->
            launch {
                reconnectingFlow((tws as TwsLiveConnection).phase) {
                    tws.subscribePnL(accountId)
                }.collect { pnl ->
                    EventManager.fireEvent(
                        AccountPnlEvent(accountId, pnl.dailyPnL, pnl.unrealizedPnL, pnl.realizedPnL)
                    )
                }
            }
        }
    }
}
