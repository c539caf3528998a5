package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.api.command.AllOrderAndExecutionsCommand
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB
import com.weldenor.trading.lot.business.event.IbTwsExecutionCreatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.RequestAutomatchingEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.common.event.collectEventsSuspendable
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority

import io.ebean.DB

import kotlinx.coroutines.flow.filter

import mu.KotlinLogging

/**
 * Importiert Executions und CommissionReports aus der TWS.
 *
 * Executions mit secType "BAG" werden übersprungen; Fehler beim Import einzelner Einträge
 * brechen den Import nicht ab.
 */
class TwsExecutionImportTask : AbstractTask(
    name = "TWS Executions synchronisieren",
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.Parallel,
    priority = TaskPriority.LOW
) {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    override suspend fun execute(context: TaskContext) {
        logger.info("Start TWS Executions Import")
        // The check runs before any connection is opened, so a task cancelled while queued does no
        // work.
        context.ensureActive()

        val cm = ContractManager.impl

        // A missing TWS connection fails the task instead of returning quietly. The info text
        // stays visible to the user.
        if (cm !is TwsContractManager) {
            context.updateInfo("Keine TWS-Verbindung vorhanden")
            throw IllegalStateException("TWS nicht verbunden - TwsContractManager nicht verfügbar")
        }

        cm.useConnection { tws ->
            tws.allOrderAndExecutions().filter { item ->
                item !is AllOrderAndExecutionsCommand.ExecutionDetail || item.content.secType != "BAG"
            }.collect { item ->
                context.ensureActive()
                logger.debug(item.toString())
                // A failure on one item is swallowed here, so it is skipped and the flow keeps
                // collecting. The ensureActive check above sits outside this block, so
                // cancellation still ends the import.
                runCatching {
                    if (item is AllOrderAndExecutionsCommand.ExecutionDetail) {
                        importExecutionDetail(item, cm)
                    } else if (item is AllOrderAndExecutionsCommand.CommissionReportMessage) {
                        importCommissionReportMessage(item)
                    }
                }
            }
        }

    }

    /**
     * Importiert den zugehörigen CommissionReport zu einer Execution.
     *
     * Ist zur Execution noch kein Eintrag vorhanden, wird der Report ignoriert.
     */
    fun importCommissionReportMessage(commissionReport: AllOrderAndExecutionsCommand.CommissionReportMessage) = collectEvents {
        logger.debug { "start import commission report $commissionReport" }
        // The lookup uses execId only. If two accounts share an execId, findOne cannot return a
        // single row.
        val ibe = QIbTwsExecutionDB()
            .execId.eq(commissionReport.content.execId)
            .findOne()

        // A report arriving before its execution is dropped, not queued. It is applied only if a
        // later run sees it after the execution is stored.
        if (ibe == null) {
            // Möglicherweise gibt es noch keine Execution
            return@collectEvents
        }

        val changedFields = listOfNotNull(
            "execId".takeIf { ibe.execId != commissionReport.content.execId },
            "commission".takeIf { ibe.commission != commissionReport.content.commission },
            "currency".takeIf { ibe.currency != commissionReport.content.currency },
            "realizedPNL".takeIf { ibe.realizedPNL != commissionReport.content.realizedPNL },
            "yield".takeIf { ibe.yield != commissionReport.content.yield },
            "yieldRedemptionDate".takeIf { ibe.yieldRedemptionDate != commissionReport.content.yieldRedemptionDate }
        )

        // The event is raised before the entity is modified, because changedFields compares stored
        // values against the report. It fires even when nothing changed.
        event(IbTwsExecutionUpdatedEvent(ibe, changedFields.toTypedArray()))

        ibe.apply {
            // This execId equals the lookup key, so the assignment never changes it. The "execId"
            // entry in changedFields is therefore never added.
            execId = commissionReport.content.execId
            commission = commissionReport.content.commission
            currency = commissionReport.content.currency
            realizedPNL = commissionReport.content.realizedPNL
            `yield` = commissionReport.content.yield
            yieldRedemptionDate = commissionReport.content.yieldRedemptionDate
        }

        DB.save(ibe)

        logger.debug { "end import commmission report $commissionReport" }
    }

    /**
     * Importiere oder Aktualisiere eine Execution.
     *
     * Liefert null, wenn zum Kontrakt kein Symbol ermittelt werden kann.
     */
    suspend fun importExecutionDetail(detail: AllOrderAndExecutionsCommand.ExecutionDetail, cm: TwsContractManager): IbTwsExecutionDB? {
        return collectEventsSuspendable {
            logger.debug { "start import tws execution $detail" }
            // An unknown conId or a contract without a symbol ends the import with null. Nothing
            // is saved and no event is emitted.
            val contract = cm.getContractByConIdOrNull(detail.content.conId) ?: return@collectEventsSuspendable null
            val symbol = contract.symbol ?: return@collectEventsSuspendable null

            // Executions are matched on accountId plus execId. Commission reports, by contrast,
            // are looked up by execId alone.
            var ibe = QIbTwsExecutionDB()
                .accountId.eq(detail.content.account)
                .execId.eq(detail.content.execId)
                .findOne()

            if (ibe == null) {
                // The created event is raised with the still-empty entity. Its fields are filled
                // and saved only in the following steps.
                ibe = IbTwsExecutionDB()
                event(IbTwsExecutionCreatedEvent(ibe))
            } else {
                // Changed fields must be computed before the assignments below. Afterwards every
                // comparison would be equal and the list would always be empty.
                val changedFields = listOfNotNull(
                    "symbol".takeIf { ibe.symbol != symbol },
                    "permId".takeIf { ibe.permId != detail.content.permId!! },
                    "time".takeIf { ibe.time != detail.content.time },
                    "account".takeIf { ibe.account != detail.content.account },
                    "executionExchange".takeIf { ibe.executionExchange != detail.content.executionExchange },
                    "side".takeIf { ibe.side != detail.content.side },
                    "shares".takeIf { ibe.shares != detail.content.shares },
                    "price".takeIf { ibe.price != detail.content.price },
                    "clientId".takeIf { ibe.clientId != detail.content.clientId },
                    "multiplier".takeIf { ibe.multiplier != detail.content.multiplier },
                    "liquidation".takeIf { ibe.liquidation != detail.content.liquidation },
                    "cumQty".takeIf { ibe.cumQty != detail.content.cumQty },
                    "avgPrice".takeIf { ibe.avgPrice != detail.content.avgPrice },
                    "orderRef".takeIf { ibe.orderRef != detail.content.orderRef },
                    "evRule".takeIf { ibe.evRule != detail.content.evRule },
                    "evMultiplier".takeIf { ibe.evMultiplier != detail.content.evMultiplier },
                    "modelCode".takeIf { ibe.modelCode != detail.content.modelCode },
                    "lastLiquidity".takeIf { ibe.lastLiquidity != detail.content.lastLiquidity }
                )

                // This update event fires on every re-import, even when no field differs and the
                // array is empty.
                event(IbTwsExecutionUpdatedEvent(ibe, changedFields.toTypedArray()))
            }

            ibe.symbol = symbol
            ibe.accountId = detail.content.account
            // A null permId throws here. The runCatching in execute then skips this execution, so
            // nothing is saved and no automatching is requested.
            ibe.permId = detail.content.permId!!
            ibe.execId = detail.content.execId
            ibe.time = detail.content.time
            ibe.account = detail.content.account
            ibe.executionExchange = detail.content.executionExchange
            ibe.side = detail.content.side
            ibe.shares = detail.content.shares
            ibe.price = detail.content.price
            ibe.clientId = detail.content.clientId
            ibe.multiplier = detail.content.multiplier
            ibe.liquidation = detail.content.liquidation
            ibe.cumQty = detail.content.cumQty
            ibe.avgPrice = detail.content.avgPrice
            ibe.orderRef = detail.content.orderRef
            ibe.evRule = detail.content.evRule
            ibe.evMultiplier = detail.content.evMultiplier
            ibe.modelCode = detail.content.modelCode
            ibe.lastLiquidity = detail.content.lastLiquidity

            DB.save(ibe)
            logger.debug { "end import tws execution $detail" }
            // Automatching is requested after every saved execution, both new and updated.
            event(RequestAutomatchingEvent)
            return@collectEventsSuspendable ibe
        }
    }

}
