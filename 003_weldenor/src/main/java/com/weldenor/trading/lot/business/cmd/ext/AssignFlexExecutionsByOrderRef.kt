package com.weldenor.trading.lot.business.cmd.ext

import com.weldenor.trading.lot.business.cmd.AssignExecutionAssociationToTradeCmd
import com.weldenor.trading.lot.business.cmd.AssignIbFlexExecutionToTradeCmd
import com.weldenor.trading.lot.business.cmd.MarkOrderDoneCmd
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import mu.KotlinLogging

private val logger = KotlinLogging.logger { }

/**
 * Ordnet übernommene, aber noch unzugeordnete IBKR-Flex-Executions über ihre Order-Referenz dem Trade
 * der zugehörigen Order zu. Zwei Quellen:
 *
 * 1. Flex-Executions ohne Association, die selbst eine Order-Referenz tragen.
 * 2. Execution-Associations ohne Execution und ohne TWS-Execution, deren Flex-Execution eine
 * Order-Referenz trägt.
 *
 * Executions, deren Konto noch nicht angelegt ist, werden übersprungen. Jede gefundene Order wird
 * als gefüllt markiert.
 *
 * @return die Anzahl frisch zugeordneter Flex-Executions.
 */
fun assignFlexExecutionsByOrderRef(): Int {
    // Counts only successful assignments; skipped executions and orders without a trade are not
    // counted.
    var assigned = 0

    // Quelle 1: Flex-Executions tragen den Auftragsschlüssel direkt.
    QIbFlexExecutionDB()
        .assigned.eq(false)
        .ignored.eq(false)
        .orderRef.isNotNull()
        .associations.isEmpty()
        .findList()
        .filter { it.associations.isEmpty() }
        .groupBy { it.orderRef!! }
        .forEach { (orderRef, flexExecs) ->
            // Ohne Order-Record bleibt die Gruppe unzugeordnet
            val order = QOrderDB().ident.eq(orderRef).findOne() ?: return@forEach
            // May be null; the order is then still marked filled below, but nothing is assigned.
            val trade = order.getTrade()

            flexExecs.forEach { flexExec ->
                // Konto noch nicht angelegt → Zuordnung überspringen
                if (accountExists(flexExec.accountId)) {
                    trade?.let {
                        AssignIbFlexExecutionToTradeCmd(flexExec, it).execute()
                        assigned++
                    }
                } else {
                    logger.info { "Flex-Zuordnung übersprungen, Konto ${flexExec.accountId} noch nicht angelegt (execId ${flexExec.execId})" }
                }
            }

            // Unabhängig vom Zuordnungserfolg gilt die Order als gefüllt
            MarkOrderDoneCmd(orderRef, MarkOrderDoneCmd.Outcome.FILLED).execute()
        }

    // Quelle 2: Associations ohne Execution, deren Flex-Execution den Auftragsschlüssel trägt.
    QExecutionAssociationDB()
        .execution.isNull()
        .ibTwsExecution.isNull()
        .ibFlexExecution.orderRef.isNotNull()
        .findList()
        .groupBy { it.ibFlexExecution!!.orderRef!! }
        .forEach { (orderRef, eas) ->
            val order = QOrderDB().ident.eq(orderRef).findOne() ?: return@forEach
            val trade = order.getTrade()

            eas.forEach {
                // A null flex execution or account id counts as a missing account, so the
                // association is skipped and only logged.
                if (accountExists(it.ibFlexExecution?.accountId)) {
                    trade?.let { tr ->
                        AssignExecutionAssociationToTradeCmd(it, tr).execute()
                        assigned++
                    }
                } else {
                    logger.info { "Flex-Zuordnung übersprungen, Konto ${it.ibFlexExecution?.accountId} noch nicht angelegt (execId ${it.ibFlexExecution?.execId})" }
                }
            }

            // Unabhängig vom Zuordnungserfolg gilt die Order als gefüllt
            MarkOrderDoneCmd(orderRef, MarkOrderDoneCmd.Outcome.FILLED).execute()
        }

    return assigned
}

/** Liegt ein Konto mit der übergebenen Kontonummer bereits im Bestand? (Tolerant gegenüber `null`.) */
private fun accountExists(accountNbr: String?): Boolean =
    accountNbr != null && QAccountDB().accountNbr.eq(accountNbr).findCount() > 0
