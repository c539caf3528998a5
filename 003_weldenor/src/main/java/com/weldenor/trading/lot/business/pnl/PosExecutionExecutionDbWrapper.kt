/*
 * Adapts a stored execution record to PosExecution by reading the record on every property access,
 * so the values follow the record and are never held apart from it.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlin.time.Instant

data class PosExecutionExecutionDbWrapper(
    private val delegate: ExecutionDB,
) : PosExecution {
    override val timestamp: Instant
        get() = delegate.getTimestamp()
    /**
     * The contract is rebuilt from the stored symbol on each read.
     */
    override val symbol: Contract
        get() = Contract.fromSymbol(delegate.getSymbol())
    /**
     * A missing price or commission reads as zero, so later sums see no null; settlement stays
     * nullable and passes straight through.
     */
    override val price: XBigNum
        get() = delegate.getPrice() ?: XBigNum.ZERO
    override val quantity: XBigNum
        get() = delegate.getSize()
    override val commission: XBigNum
        get() = delegate.getCommission() ?: XBigNum.ZERO
    override val multiplier: XBigNum
        get() = delegate.getMultiplier()
    override val settlement: XBigNum?
        get() = delegate.getSettlement()
}
