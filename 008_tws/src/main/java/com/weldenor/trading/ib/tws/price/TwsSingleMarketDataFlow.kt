/*
 * Flow of price ticks for one contract over a given connection. Each collect call fetches contract
 * details through the global ContractManager.impl and starts its own market-data subscription. It
 * keeps only TickPriceResponse items and emits them as TickData. Null, -1 and 0 prices are logged
 * at debug level and dropped.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterIsInstance

class TwsSingleMarketDataFlow(
    private val con: TwsConnection,
    private val contract: Contract,
) : Flow<IMarketDataFlow.TickData> {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    override suspend fun collect(collector: FlowCollector<IMarketDataFlow.TickData>) {
        // Throws ClassCastException unless the global implementation is a TwsContractManager.
        val contractManager = ContractManager.impl as TwsContractManager
        val contractDetails =
            contractManager.fetchContractDetails(contract)
        val marketData = con.marketData(contractDetails)
        marketData.filterIsInstance<TickPriceResponse>().collect {
            if (it.price == null) {
                logger.debug { "$contract liefert Preis null ${it.tickType}." }
                return@collect
            }
            // This check runs before the require below, so -1 is skipped rather than failing it.
            if (it.price == XBigNum.MINUS_ONE) {
                logger.debug { "$contract liefert Preis -1 ${it.tickType}." }
                return@collect
            }
            // Any other negative price, for example -2, throws IllegalArgumentException and ends
            // the collection.
            require(it.price >= XBigNum.ZERO) { "price must be >= 0, but was ${it.price}" }
            if (it.price == XBigNum.ZERO) {
                logger.debug { "$contract liefert Preis 0 ${it.tickType}." }
                return@collect
            }
            // The time is taken at emission rather than carried over from the tick.
            collector.emit(
                IMarketDataFlow.TickData(
                    contract = contract,
                    tickType = it.tickType,
                    price = it.price,
                    time = now(),
                )
            )
        }
    }

}
