/*
 * Turns a stream of TWS responses into a stream of opening values, dropping every response that is
 * not an OpenBarResponse.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IndexOpenFlow(
    private val source: Flow<TwsResponse>
) : Flow<XBigNum> {

    override suspend fun collect(collector: FlowCollector<XBigNum>) {

        source.collect { response ->

            if (response is OpenBarResponse) {

                // Emission suspends until downstream accepts the value, so the source is read no
                // faster than it is consumed.
                collector.emit(response.open)

            }

        }

    }

}
