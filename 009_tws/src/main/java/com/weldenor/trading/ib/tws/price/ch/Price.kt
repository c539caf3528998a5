/*
 * Turns a stream of TWS responses for one contract into typed tick records for price, size and
 * option computations. The last market data type seen is kept and stamped on each later tick,
 * along with the contract and a timestamp from now().
 */
package com.weldenor.trading.ib.tws.price.ch

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickOptionComputationResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickSizeResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * The variable below is created once per call, so every collection of the returned flow reads and
 * writes the same value.
 */
internal fun Flow<TwsResponse>.toSingleContractTickData(contract: Contract): Flow<IChMarketDataFlow.TickData> = run {
    // Ticks are dropped until a market data type response has been seen.
    var marketDataType: MarketDataType? = null
    mapNotNull { resp ->
        when {
            resp is MarketDataTypeResponse -> {
                // A later type response replaces the value, so the ticks that follow carry the new
                // type, while the response itself yields no tick.
                marketDataType = resp.marketDataType
                null
            }
            // This check comes before the tick branches, which lets the !! below rely on a
            // non-null value.
            marketDataType == null -> null
            resp is TickPriceResponse -> IChMarketDataFlow.PriceTickData(
                    marketDataType = marketDataType!!,
                    contract = contract,
                    tickType = resp.tickType,
                    timestamp = now(),
                    price = resp.price)
            // Each timestamp is the time the tick is mapped here.
            resp is TickSizeResponse -> IChMarketDataFlow.SizeTickData(
                    marketDataType = marketDataType!!,
                    contract = contract,
                    tickType = resp.tickType,
                    timestamp = now(),
                    size = resp.size)
            resp is TickOptionComputationResponse -> IChMarketDataFlow.OptionComputationTickData(
                    marketDataType = marketDataType!!,
                    contract = contract,
                    tickType = resp.tickType,
                    timestamp = now(),
                    delta = resp.delta,
                    gamma = resp.gamma,
                    vega = resp.vega,
                    theta = resp.theta,
                    optPrice = resp.optPrice,
                    impliedVolatility = resp.impliedVolatility,
                    pvDividend = resp.pvDividend,
                    underlyingPrice = resp.underlyingPrice)
            else -> null
        }
    }
}
