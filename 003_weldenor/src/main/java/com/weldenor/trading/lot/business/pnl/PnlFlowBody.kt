/*
 * Computes positions from the execution list and emits a first snapshot with no prices. It then
 * follows shared quote streams for each open contract and emits a fresh snapshot whenever any of
 * them quotes. Positions, settlement and currencies are computed once and reused; only the price
 * map changes between snapshots.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge

/**
 * Real-time P&L: emits a snapshot built from the executions, then a new snapshot
 * for every price update of a contract that still has an open position.
 */
class PnlFlowBody(
    private val executions: List<ExecutionDB>,
    private val currencyGlobal: String
) {
    suspend operator fun invoke(collector: FlowCollector<PnL>) {
        val fifoResult = toAllPositions(executions, null)
        val openContracts = fifoResult.openPositions.map { it.contract }.toSet()
        val settlementByContract = PnlCalculator.computeSettlementByContract(executions)
        val currencyBySymbol = PnlCalculator.buildCurrencyBySymbol(executions)
        if (openContracts.isEmpty()) {
            // Nothing open, so no prices to follow: a single snapshot is enough.
            val snapshot = PnlCalculator.buildSnapshot(
                fifoResult, emptyMap(), currencyGlobal, settlementByContract, currencyBySymbol
            )
            collector.emit(snapshot)
            return
        }
        // One shared subscription is acquired per distinct open contract, and null quotes are
        // dropped; PnlFlowCleanup releases these subscriptions.
        val contractFlows = openContracts.map { contract ->
            PnlManager.priceSharing.acquire(contract).mapNotNull { quote ->
                quote?.let { PriceData(it.bid, it.ask, contract) }
            }
        }
        val initialSnapshot = PnlCalculator.buildSnapshot(
            fifoResult, emptyMap(), currencyGlobal, settlementByContract, currencyBySymbol
        )
        collector.emit(initialSnapshot)
        val instrumentPrices = mutableMapOf<Contract, PriceData>()
        merge(*contractFlows.toTypedArray())
            .collect { (bid, ask, contract) ->
                instrumentPrices[contract] = PriceData(bid, ask, contract)
                // The map keeps the latest quote per contract. After quotes for A, B, then A, the
                // third snapshot uses A's second quote and B's first, and contracts not yet quoted
                // are absent.
                val snapshot = PnlCalculator.buildSnapshot(
                    fifoResult, instrumentPrices, currencyGlobal, settlementByContract, currencyBySymbol
                )
                collector.emit(snapshot)
            }
    }
}
