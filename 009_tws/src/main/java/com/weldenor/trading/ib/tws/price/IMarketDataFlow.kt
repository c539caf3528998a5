/*
 * Defines a flow of market data ticks whose contract subscriptions are added and removed on the
 * flow itself. Each tick carries a contract, a tick type, an optional price and a timestamp.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

interface IMarketDataFlow :Flow<IMarketDataFlow.TickData> {
    fun addAbo(contract: Contract)
    fun removeAbo(contract: Contract)
    val abos: List<Contract>
    fun close()

    @OptIn(ExperimentalTime::class)
    data class TickData(
        val contract: Contract,
        val tickType: TickType,
        val price: XBigNum?,
        val timestamp: Instant
    )
}
