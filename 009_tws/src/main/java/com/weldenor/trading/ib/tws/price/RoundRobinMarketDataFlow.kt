/*
 * Wraps another IMarketDataFlow and passes everything through to it. addAbo and removeAbo update a
 * local contract list and then the wrapped flow, close closes the wrapped flow, and collect
 * forwards each tick from the wrapped flow to the caller unchanged.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Contract

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

class RoundRobinMarketDataFlow(val marketDataFlow: IMarketDataFlow, val maxAbos: Int) :  IMarketDataFlow {
    init {
        // Zero or negative limits are rejected when the object is built.
        if(maxAbos <= 0) {
            throw IllegalArgumentException("maxAbos must be > 0")
        }
    }

    override val abos: MutableList<Contract> = mutableListOf<Contract>()

    override fun addAbo(contract: Contract) {
        abos.add(contract);
        marketDataFlow.addAbo(contract)
    }

    override fun removeAbo(contract: Contract) {
        abos.remove(contract)
        marketDataFlow.removeAbo(contract)
    }

    override fun close() {
        marketDataFlow.close()
    }

    override suspend fun collect(collector: FlowCollector<IMarketDataFlow.TickData>) {
        coroutineScope {
            marketDataFlow.collect { collector.emit(it) }

        }
    }

}
