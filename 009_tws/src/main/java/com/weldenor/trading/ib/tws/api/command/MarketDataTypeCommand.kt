/*
 * Sends TWS a request to change the market data type, built from the wrapped marketDataType, and
 * returns without waiting for any reply.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMarketDataTypeRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.MarketDataType

import kotlinx.coroutines.flow.SharedFlow

internal data class MarketDataTypeCommand(
    val marketDataType: MarketDataType,
) : TwsCommand<Unit> {
    /**
     * responseFlow is never read here, so the call completes as soon as the request is written.
     */
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ) {
        val request = ReqMarketDataTypeRequest(
            marketDataType = marketDataType
        )

        // The communication state is passed through unchanged to the writer.
        RequestParser.writeRequest(streamToTws, request, state)
    }
}
