/*
 * Opens the new-trade dialog with the non-archived strategies, optionally prefilled from a list of
 * assignable executions.
 */
package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.lot.app.view.assignment.assignmentFormat
import com.weldenor.trading.lot.business.cmd.ExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.ExecutionAssociationAssignableItem
import com.weldenor.trading.lot.business.cmd.IbFlexExecutionAssignableItem
import com.weldenor.trading.lot.business.cmd.IbTwsExecutionAssignableItem
import com.weldenor.trading.lot.business.entity.query.QStrategyDB

/**
 * Opens the New Trade dialog, prefilled from [units] when given.
 */
fun showNewTradeDialog(units: List<ExecutionAssignableItem>? = null) {
    val strategies = QStrategyDB().archived.isFalse().findList()
    val totalExecs = units?.size ?: 0
    // The symbol comes from the first item only. An association tries its execution, then its Flex
    // record, then its TWS record, and an empty string is used when none gives a symbol.
    val prefillSymbol = units?.firstOrNull()
        ?.let { item ->
            when (item) {
                is ExecutionAssociationAssignableItem -> item.association.execution?.getSymbol()
                    ?: item.flexExec?.symbol ?: item.twsExec?.getSymbol()
                is IbFlexExecutionAssignableItem -> item.flexExecution.symbol
                is IbTwsExecutionAssignableItem  -> item.twsExecution.getSymbol()
            }
        } ?: ""
    // The header with the execution count is set only when units were passed, so an empty list
    // still gets one, with a count of 0.
    val headerText = if (units != null) assignmentFormat("assignment.newTrade.headerAssign", totalExecs) else null
    val dialog = NewTradeDialog
    dialog.show(strategies, prefillSymbol, headerText, units ?: emptyList()) ?: return
}
