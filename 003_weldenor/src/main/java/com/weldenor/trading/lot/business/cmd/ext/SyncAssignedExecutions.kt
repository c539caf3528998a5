package com.weldenor.trading.lot.business.cmd.ext

import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.lots.PnlLots

import io.ebean.DB

/**
 * Überträgt jede Assoziation mit Ausführung per [updateExecution] auf ihre
 * Ausführung, speichert diese und schreibt die Lots der betroffenen Trades neu.
 *
 * Benötigt eine offene Transaktion.
 *
 * @return die betroffenen Trades (jeder genau einmal).
 */
fun Iterable<ExecutionAssociationDB>.syncAssignedExecutions(): List<TradeDB> {
  check(DB.currentTransaction() != null) { "syncAssignedExecutions braucht eine offene Transaktion" }

  val affectedTrades = ArrayList<TradeDB>()

  for (association in this) {
    // Associations without an execution are skipped entirely and add no trade.
    val execution = association.execution ?: continue

    association.updateExecution()

    DB.save(execution)

    execution.getTrade()?.let(affectedTrades::add)
  }

  // The same trade can arrive through several executions; deduplicating by uuid rewrites its lots
  // only once.
  val distinctTrades = affectedTrades.distinctBy { it.getUuid() }
  PnlLots.rewrite(distinctTrades)

  return distinctTrades
}
