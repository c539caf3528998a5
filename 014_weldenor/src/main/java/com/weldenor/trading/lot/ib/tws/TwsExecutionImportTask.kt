/*
 * Reads the stream of orders, executions and commission reports from a TWS connection and stores
 * executions and their commission data in the execution table. execute first requires the TWS
 * contract manager. It then sends each execution detail to importExecutionDetail and each
 * commission report to importCommissionReportMessage. Both run inside event-collecting blocks that
 * raise created, updated and automatching events. A commission report only fills in an execution
 * row that already exists, so it takes effect only if its execution detail was imported first.
 */
package com.weldenor.trading.lot.ib.tws

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.ib.tws.api.command.AllOrderAndExecutionsCommand
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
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
import kotlinx.datetime.toLocalDateTime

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
        context.ensureActive()

        val cm = ContractManager.impl

        // Only the TWS implementation can serve the connection. Otherwise the info text is set and
        // the task fails with an exception instead of returning quietly.
        if (cm !is TwsContractManager) {
            context.updateInfo("Keine TWS-Verbindung vorhanden")
            throw IllegalStateException("TWS nicht verbunden - TwsContractManager nicht verfügbar")
        }

        // Commission reports and all other non-execution items pass the filter; only executions
        // with secType "BAG" are dropped. Items that are neither execution details nor commission
        // reports pass the filter but match no branch below, so nothing happens for them.
        cm.useConnection { tws ->
            tws.allOrderAndExecutions().filter { item ->
                item !is AllOrderAndExecutionsCommand.ExecutionDetail || item.content.secType != "BAG"
            }.collect { item ->
                context.ensureActive()
                logger.debug(item.toString())
                // runCatching discards the result and any exception of a single item, for example
                // one from the non-null assertions in importExecutionDetail. The stream therefore
                // continues with the next item, and the failure is not logged here.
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
        // The lookup uses execId alone, whereas importExecutionDetail matches on account plus
        // execId.
        val ibe = QIbTwsExecutionDB()
            .execId.eq(commissionReport.content.execId)
            .findOne()

        // Nothing is saved and no event is raised, and the report is not kept for a later attempt.
        if (ibe == null) {
            // Möglicherweise gibt es noch keine Execution
            return@collectEvents
        }

        // Collects the names of fields whose stored value differs from the report. execId can
        // never appear because the row was found by it. Example: stored commission 1.0 and
        // reported 1.25 give ["commission"].
        val changedFields = listOfNotNull(
            "execId".takeIf { ibe.getExecId() != commissionReport.content.execId },
            "commission".takeIf { ibe.getCommission() != commissionReport.content.commission },
            "currency".takeIf { ibe.getCurrency() != commissionReport.content.currency },
            "realizedPNL".takeIf { ibe.getRealizedPNL() != commissionReport.content.realizedPNL },
            "yield".takeIf { ibe.getYield() != commissionReport.content.yield },
            "yieldRedemptionDate".takeIf { ibe.getYieldRedemptionDate() != commissionReport.content.yieldRedemptionDate }
        )

        // The updated event is raised even when changedFields is empty. At this point the entity
        // still holds its old values, because the setters below change this same object
        // afterwards.
        event(IbTwsExecutionUpdatedEvent(ibe, changedFields.toTypedArray()))

        ibe.apply {
            setExecId(commissionReport.content.execId)
            setCommission(commissionReport.content.commission)
            setCurrency(commissionReport.content.currency)
            setRealizedPNL(commissionReport.content.realizedPNL)
            setYield(commissionReport.content.yield)
            setYieldRedemptionDate(commissionReport.content.yieldRedemptionDate)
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
        // Returns null without saving or raising events when the conId has no known contract or
        // the contract has no symbol.
        return collectEventsSuspendable {
            logger.debug { "start import tws execution $detail" }
            val contract = cm.getContractByConIdOrNull(detail.content.conId) ?: return@collectEventsSuspendable null
            val symbol = contract.symbol ?: return@collectEventsSuspendable null

            var ibe = QIbTwsExecutionDB()
                .accountId.eq(detail.content.account)
                .execId.eq(detail.content.execId)
                .findOne()

            // The created event is given the new, still empty entity, which the setters further
            // down then fill.
            if (ibe == null) {
                ibe = IbTwsExecutionDB()
                event(IbTwsExecutionCreatedEvent(ibe))
            } else {
                // permId!! throws if the detail has no permId, which ends this import before any
                // save. time is converted before it is compared, so both sides are Instants.
                // Example: stored shares 100 and reported 150 add "shares" to the list.
                val changedFields = listOfNotNull(
                    "symbol".takeIf { ibe.getSymbol() != symbol },
                    "permId".takeIf { ibe.getPermId() != detail.content.permId!! },
                    "time".takeIf { ibe.getTime() != detail.content.time.fromTwsToInstant() },
                    "account".takeIf { ibe.getAccountId() != detail.content.account },
                    "executionExchange".takeIf { ibe.getExecutionExchange() != detail.content.execExchange },
                    "side".takeIf { ibe.getSide() != detail.content.side },
                    "shares".takeIf { ibe.shares != detail.content.shares },
                    "price".takeIf { ibe.getPrice() != detail.content.price },
                    "clientId".takeIf { ibe.getClientId() != detail.content.clientId },
                    "multiplier".takeIf { ibe.getMultiplier() != detail.content.multiplier },
                    "liquidation".takeIf { ibe.getLiquidation() != detail.content.liquidation },
                    "cumQty".takeIf { ibe.getCumQty() != detail.content.cumQty },
                    "avgPrice".takeIf { ibe.getAvgPrice() != detail.content.avgPrice },
                    "orderRef".takeIf { ibe.getOrderRef() != detail.content.orderRef },
                    "evRule".takeIf { ibe.getEvRule() != detail.content.evRule },
                    "evMultiplier".takeIf { ibe.getEvMultiplier() != detail.content.evMultiplier },
                    "modelCode".takeIf { ibe.getModelCode() != detail.content.modelCode },
                    "lastLiquidity".takeIf { ibe.getLastLiquidity() != detail.content.lastLiquidity }
                )

                event(IbTwsExecutionUpdatedEvent(ibe, changedFields.toTypedArray()))
            }

            // These setters run for new and existing rows alike, so every field ends up as
            // reported, whether or not it changed.
            ibe.setSymbol(symbol)
            ibe.setAccountId(detail.content.account)
            ibe.setPermId(detail.content.permId!!)
            ibe.setExecId(detail.content.execId)
            ibe.setTime(detail.content.time.fromTwsToInstant())
            ibe.setAccountId(detail.content.account)
            ibe.setExecutionExchange(detail.content.execExchange)
            ibe.setSide(detail.content.side)
            ibe.setShares(detail.content.shares)
            ibe.setPrice(detail.content.price)
            ibe.setClientId(detail.content.clientId)
            ibe.setMultiplier(detail.content.multiplier)
            ibe.setLiquidation(detail.content.liquidation)
            ibe.setCumQty(detail.content.cumQty)
            ibe.setAvgPrice(detail.content.avgPrice)
            ibe.setOrderRef(detail.content.orderRef)
            ibe.setEvRule(detail.content.evRule)
            ibe.setEvMultiplier(detail.content.evMultiplier)
            ibe.setModelCode(detail.content.modelCode)
            ibe.setLastLiquidity(detail.content.lastLiquidity)
            // As the Flex imports carry it: the rate from the execution's currency to the account's base currency
            // (1 where they are the same), on the trade's New York date.
            val currency = detail.content.currency!!
            // Looks up the base currency of the account whose accountNbr equals the execution's
            // account. If no such account exists, or it has no base currency, the execution
            // currency is used, and the rate is then requested from one currency to the same one.
            val accountCurrency = QAccountDB().accountNbr.eq(detail.content.account).findOne()?.baseCurrency ?: currency
            // The rate date is the New York calendar date of the execution instant. Example: an
            // execution at 02:00 UTC falls on the previous day in New York and uses that day's
            // rate; a USD execution in an EUR account asks getRate("USD", "EUR", date).
            ibe.setFxRatePrice(ConversionManager.getRate(currency, accountCurrency, detail.content.time.fromTwsToInstant().toLocalDateTime(newYorkTimezone).date))

            DB.save(ibe)
            logger.debug { "end import tws execution $detail" }
            // One automatching request is raised after each saved execution, including updates
            // where nothing changed.
            event(RequestAutomatchingEvent)
            return@collectEventsSuspendable ibe
        }
    }

}
