/*
 * Forwards the system currency of each upstream configuration state to the downstream String
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.config.PreConfiguration

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewCurrencyCollector<S>(private val collector: FlowCollector<String>) : FlowCollector<S> {

    override suspend fun emit(value: S) {
        // A value of any other type fails this cast and throws, which ends the collection.
        val configState = value as PreConfiguration.ConfigState
        val systemCurrency = configState.systemCurrency
        collector.emit(systemCurrency)
    }

}
