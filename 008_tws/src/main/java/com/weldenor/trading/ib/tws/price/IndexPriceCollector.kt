/*
 * Turns a TWS response stream into MarketPrice snapshots. Every response, whatever its kind,
 * triggers a rebuild from shared mutable references that other code updates.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import kotlin.jvm.internal.Ref
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector

class IndexPriceCollector(
    private val downstream: FlowCollector<MarketPrice>,
    private val manager: TwsPriceManager,
    private val lastPrice: Ref.ObjectRef<*>,
    private val lastTimestamp: Ref.ObjectRef<*>,
    private val marketDataType: Ref.ObjectRef<*>,
    private val marketOpen: Boolean,
    private val lastFromClose: Ref.BooleanRef
) : FlowCollector<TwsResponse> {

    // Each incoming response emits a snapshot built from the current shared state.
    override suspend fun emit(value: TwsResponse) {

        // The casts expect each reference to hold the matching type or null; any other type throws
        // ClassCastException inside emit. The basis is CLOSE only while the close flag is set.
        val built = manager.buildMarketPrice(
            lastPrice.element as XBigNum?,
            lastTimestamp.element as Instant?,
            marketDataType.element as MarketDataType?,
            marketOpen,
            if (
                lastFromClose.element
            ) PriceBasis.CLOSE else PriceBasis.LAST
        )

        // When buildMarketPrice returns null, this response produces no emission at all.
        if (built != null) {

            downstream.emit(built)

        }

    }

}
