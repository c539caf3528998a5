/*
 * Describes a Kotlin Flow of market-data ticks for subscribed contracts. Every tick carries a
 * market data type, contract, tick type and timestamp via TickData, and each subtype adds either a
 * price, a size, or option-computation values. addAbo and removeAbo change the subscriptions
 * listed in abos, and close ends use of the stream.
 */
package com.weldenor.trading.ib.tws.price.ch

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

interface IChMarketDataFlow : Flow<IChMarketDataFlow.TickData>
{
    interface TickData
    {
        val marketDataType: MarketDataType
        val contract: Contract
        val tickType: TickType
        val timestamp: Instant
    }

    /**
     * price is nullable, so consumers must handle a tick that has no value.
     */
    data class PriceTickData(
        override val marketDataType: MarketDataType,
        override val contract: Contract,
        override val tickType: TickType,
        override val timestamp: Instant,
        val price: XBigNum?
    ) : TickData

    data class SizeTickData(
        override val marketDataType: MarketDataType,
        override val contract: Contract,
        override val tickType: TickType,
        override val timestamp: Instant,
        val size: XBigNum?
    ) : TickData

    /**
     * Unlike the other two tick classes, this is a plain class, so two instances with equal values
     * are not equal under ==.
     */
    @OptIn(ExperimentalTime::class)
    class OptionComputationTickData(
        override val marketDataType: MarketDataType,
        override val contract: Contract,
        override val tickType: TickType,
        override val timestamp: Instant,
        val delta: XBigNum?,
        val gamma: XBigNum?,
        val vega: XBigNum?,
        val theta: XBigNum?,
        val underlyingPrice: XBigNum?,
        val optPrice: XBigNum?,
        val impliedVolatility: XBigNum?,
        val pvDividend: XBigNum?
    ) : TickData

    val abos : List<Contract>
    fun addAbo(contract: Contract)
    fun removeAbo(contract: Contract)
    fun close()
}
