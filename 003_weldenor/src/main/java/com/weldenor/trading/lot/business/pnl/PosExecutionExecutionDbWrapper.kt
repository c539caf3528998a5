package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlin.time.Instant

data class PosExecutionExecutionDbWrapper(
    private val delegate: ExecutionDB,
) : PosExecution {
    override val timestamp: Instant
        get() = delegate.timestamp
    /**
     * Parsed from the stored symbol on every read, not cached.
     */
    override val symbol: Contract
        get() = Contract.fromSymbol(delegate.symbol)
    /**
     * A missing price reads as zero.
     */
    override val price: XBigNum
        get() = delegate.price ?: XBigNum.ZERO
    override val quantity: XBigNum
        get() = delegate.size
    /**
     * A missing commission reads as zero, so totals never see null.
     */
    override val commission: XBigNum
        get() = delegate.commission ?: XBigNum.ZERO
    override val multiplier: XBigNum
        get() = delegate.multiplier
    /**
     * Passed through unchanged; null stays null.
     */
    override val settlement: XBigNum?
        get() = delegate.settlement
}
