/*
 * Records each market data type the client requests and sends nothing back. The list is a
 * CopyOnWriteArrayList, so handlers can append to it while other code reads it.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMarketDataTypeRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Erzeugt keine Antwort, sondern merkt sich nur den angeforderten Marktdatentyp.
 */
class MarketDataTypeServerCommand : TypedTwsServerCommand<ReqMarketDataTypeRequest>(ReqMarketDataTypeRequest::class) {

    /**
     * Alle vom Client angeforderten Marktdatentypen
     */
    val received = CopyOnWriteArrayList<MarketDataType>()

    override fun handle(
        request: ReqMarketDataTypeRequest,
        state: TwsCommunicationState
    ): Flow<TwsResponse> = emptyFlow<TwsResponse>().also {
        // The add runs inside also when handle is called, not when the returned empty flow is
        // collected. So calling handle records the type even if the flow is never collected.
        // Repeated requests are kept as duplicates, in arrival order.
        received.add(request.marketDataType)
    }
}
