/*
 * Reads prices for a contract from a TWS connection's market data, either as one-time values or as
 * flows of ticks. The one-time helpers collect a flow only until they have what they need, then
 * stop through first(). getBidAsk resolves the contract through the global TwsContractManager
 * before it requests data, and getMidPrice builds on it. The flow variants wrap
 * TwsSingleMarketDataFlow, and getClosePrice and getPrice take their result from those flows.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.price.IMarketDataFlow.TickData

import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

object PriceManager {
    suspend fun getBidAsk(con: TwsConnection, contract: Contract): Pair<XBigNum?, XBigNum?> {
        val contract = (ContractManager.impl as TwsContractManager).fetchContractDetails(contract)
        var bid: XBigNum? = null
        var ask: XBigNum? = null
        con.marketData(contract)
            .filterIsInstance<TickPriceResponse>()
            .onEach {
                when (it.tickType) {
                    TickType.BID -> bid = it.price
                    TickType.ASK -> ask = it.price
                    else -> {}
                }
            }
            .first { bid != null && ask != null }
        // A price equal to MINUS_ONE comes back as null, so callers treat that side as missing.
        return (bid?.takeIf { it != XBigNum.MINUS_ONE }) to (ask?.takeIf { it != XBigNum.MINUS_ONE })
    }

    suspend fun getMidPrice(con: TwsConnection, contract: Contract): XBigNum? {
        val (bid, ask) = getBidAsk(con, contract)
        // Example: bid 10 and ask 10.5 give (10 + 10.5) / 2 = 10.25.
        return if (bid != null && ask != null) (bid + ask) / XBigNum.TWO else null
    }

    suspend fun subscribePrice(con: TwsConnection, contract: Contract, from: Instant?): Flow<Price> {
        require(from == null || from <= now()) { "from must be null or in the past" }
        error("not yet implemented")
    }

    suspend fun subscribePrice(contract: Contract): Flow<TickData> {
        val connectionProvider = (ContractManager.impl as TwsContractManager).connectionProvider
        return connectionProvider.withConnection(TwsPurpose.MARKET_DATA) {
            TwsSingleMarketDataFlow(it, contract)
        }
    }

    fun subscribePrice(con: TwsConnection, contract: Contract): Flow<TickData> = TwsSingleMarketDataFlow(con, contract)

    fun subscribePrice(
        con: TwsConnection,
        contract: Contract,
        vararg tickTypes: TickType
    ): Flow<List<TickData>> {
        // Each slot holds the latest tick for the tick type at the same index in tickTypes.
        val allTickData = MutableList<TickData?>(tickTypes.size) { null }
        return flow {
            TwsSingleMarketDataFlow(con, contract).collect {
                val index = tickTypes.indexOf(it.tickType)
                if (index >= 0) {
                    allTickData[index] = it
                    // Emits only once every slot is filled, then again on each later matching
                    // tick; with BID and ASK, a BID tick alone emits nothing, the first ASK emits
                    // [bid, ask], and a later BID emits the new bid with that ask.
                    if (allTickData.all { it != null }) {
                        emit(allTickData.map { it!! })
                    }
                }
            }
        }
    }

    /**
     * Takes the first complete list, which holds only the CLOSE tick; the !! throws if that tick
     * has no price.
     */
    suspend fun getClosePrice(con: TwsConnection, contract: Contract): Pair<Instant, XBigNum> =
        subscribePrice(con, contract,  TickType.CLOSE)
            .first()
            .first()
            .let { it.timestamp to it.price!! }

    /**
     * Returns the first tick of any type.
     */
    suspend fun getPrice(con: TwsConnection, contract: Contract): TickData {
        return subscribePrice(con, contract)
            .first()
    }
}
