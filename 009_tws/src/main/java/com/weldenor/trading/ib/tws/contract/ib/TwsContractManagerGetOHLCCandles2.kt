/*
 * Builds a cold flow of candles for a contract between two optional instants by handing all
 * arguments to emitOhlcCandles once per collection.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.TwsConnection
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import com.weldenor.trading.common.contract.Candle

/**
 * Throws at call time, before the flow exists, when from is null.
 */
internal fun ohlcCandlesFor(
    from: Instant?,
    manager: TwsContractManager,
    contract: Contract,
    candleSize: Duration,
    to: Instant?,
    con: TwsConnection,
    rthOnly: Boolean
): Flow<Candle> {
    // Because require sits outside the flow builder, a null start fails with
    // IllegalArgumentException at once rather than when the flow is first collected.
    require(from != null)
    return flow {
        emitOhlcCandles(
            manager,
            contract,
            candleSize,
            from,
            to,
            con,
            rthOnly
        )
    }
}
