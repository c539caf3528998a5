package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.api.response.UpdateAccountValueResponse
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.business.event.AccountValueRow
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * Hält die TWS-Kontowerte und die PnL je Konto aktuell (siehe [syncConnection]) und meldet sie als
 * Events; daneben importiert er die Executions der TWS ([TwsExecutionImportTask]). Läuft, solange
 * die Abonnements laufen; [GlobalTasks.startTwsSynchronization] startet ihn, sobald die
 * TWS-Sitzung bereit ist.
 */
class TwsSynchronisationTask : AbstractTask(
    name = "TWS synchronisieren",
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.Parallel,
    priority = TaskPriority.LOW
) {

    companion object {
        val logger = KotlinLogging.logger { }
    }

    override suspend fun execute(context: TaskContext) {
        context.ensureActive()

        val cm = ContractManager.impl
        // Like the execution import: without a TWS connection the task fails instead of waiting.
        if (cm !is TwsContractManager) {
            context.updateInfo("Keine TWS-Verbindung vorhanden")
            throw IllegalStateException("TWS nicht verbunden - TwsContractManager nicht verfügbar")
        }

        context.updateInfo("Kontowerte, PnL und Executions werden synchronisiert")
        // coroutineScope waits for the execution import and the subscriptions launched by
        // syncConnection, so the task runs until they end or it is cancelled.
        coroutineScope {
            // The executions and commission reports of TWS go into the database as before
            // (GlobalTasks no longer starts the import as a task of its own).
            launch { TwsExecutionImportTask().execute(context) }
            syncConnection(cm, this@TwsSynchronisationTask)
        }
    }

    /** One account value of TWS as the row that AccountValuesEvent / AccountValueUpdateEvent carry. */
    fun UpdateAccountValueResponse.toRow(): AccountValueRow =
        AccountValueRow(accountId = accountName, key = key ?: "", value = value, currency = currency)
}
