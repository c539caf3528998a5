/*
 * Records each incoming contract price in a map shared with the code that built this collector,
 * then sends the downstream collector a fresh PnL snapshot; the realized result, settlements,
 * currencies and base currency stay fixed, so only prices change between snapshots.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

/*
     * Stores every incoming contract price and emits a new snapshot
     * with all prices known so far.
     */
internal class BuildPnlFlowCollector(
    private val currentPrices: MutableMap<Contract, XBigNum>,
    private val collector: FlowCollector<PnL>,
    private val fifoResult: PnlRealized,
    private val baseCurrency: String,
    private val settlementByContract: Map<Contract, XBigNum>,
    private val currencyBySymbol: Map<Contract, String>
) : FlowCollector<Pair<Contract, XBigNum>> {
    override suspend fun emit(pair: Pair<Contract, XBigNum>) {
        val (contract, price) = pair;
        // A later price for the same contract replaces the earlier one, so a snapshot holds the
        // latest price per contract.
        currentPrices[contract] = price;

        // toMap passes a copy, so later writes to the shared map do not alter an emitted snapshot.
        collector.emit(PnlCalculator.buildSnapshot(
            fifoResult = fifoResult,
            contractFlatsPrices = currentPrices.toMap(),
            baseCurrency = baseCurrency,
            settlementByContract = settlementByContract,
            currencyBySymbol = currencyBySymbol))
    }
}
