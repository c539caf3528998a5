/*
 * Turns the connection's market-data responses for one contract into a cold flow of positive price
 * ticks. Each collection resolves the contract's details through the shared contract manager and
 * then filters the response stream down to price responses. It emits each one tagged with the
 * contract, the tick type and the time it was received.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterIsInstance

class TwsSingleMarketDataFlow(
    private val con: TwsConnection,
    private val contract: Contract
) : Flow<IMarketDataFlow.TickData> {

    override suspend fun collect(collector: FlowCollector<IMarketDataFlow.TickData>) {
        // Fails with a cast exception unless the global contract manager is the TWS one, and this
        // lookup runs again on every collect.
        val twsContractManager = ContractManager.impl as TwsContractManager
        val twsContract = twsContractManager.fetchContractDetails(contract)
        con.marketData(twsContract as IContract)
            .filterIsInstance<TickPriceResponse>()
            .collect { tickPriceResponse ->
                if (tickPriceResponse.price == null) {
                    // Null prices are only logged, as are -1 and 0 below, so only prices above
                    // zero reach the collector.
                    logger.debug { "$contract liefert Preis null ${tickPriceResponse.tickType}." }
                } else if (tickPriceResponse.price == XBigNum.MINUS_ONE) {
                    logger.debug { "$contract liefert Preis -1 ${tickPriceResponse.tickType}." }
                } else {
                    // Any other negative price throws here and ends the collection for this
                    // collector; for example, -2 fails while 1.5 is emitted.
                    require(tickPriceResponse.price >= XBigNum.ZERO) { "price must be >= 0, but was ${tickPriceResponse.price}" }
                    if (tickPriceResponse.price == XBigNum.ZERO) {
                        logger.debug { "$contract liefert Preis 0 ${tickPriceResponse.tickType}." }
                    } else {
                        // The timestamp is taken when the tick is emitted, not from the response.
                        collector.emit(
                            IMarketDataFlow.TickData(
                                contract,
                                tickPriceResponse.tickType,
                                tickPriceResponse.price,
                                now()
                            )
                        )
                    }
                }
            }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }

}
