package com.weldenor.trading.lot.business.strategy

/**
 * Ausgeführte Mengen je Order-Referenz aus der Datenbank.
 */
private fun precheckDbExecuted(idents: Set<String>) = executedQuantityByOrderRef(idents)
