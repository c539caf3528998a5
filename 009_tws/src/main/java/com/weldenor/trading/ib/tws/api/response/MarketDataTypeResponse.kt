/*
 * Carries the market data type that applies to one request, decoding it from the input stream and
 * encoding it to the output stream. Both directions use the same three integer fields in the same
 * order: version, request id, then the market data type id, so any change to one side must be
 * mirrored in the other.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.MarketDataType

class MarketDataTypeResponse(
    val version: Int,
    override val requestId: Int,
    val marketDataType: MarketDataType,
) : TwsResponseWithRequestId {
    /**
     * Delegating to the parser keeps the instance and its parser on the same message id, 58.
     */
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        // The type is written as its numeric id, the same value the parser passes to
        // MarketDataType.getById.
        ostream.writeInt(marketDataType.id)
    }

    override fun toString(): String {
        return "marketDataType(version = $version, requestId = $requestId, marketDataType = $marketDataType)"
    }

    object Parser : TwsResponse.Parser {
        // Incoming message id of the market data type response
        override val messageId: Int
            get() = 58

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): MarketDataTypeResponse {
            // The reads follow the wire order that writeParameter produces.
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            val marketDataType = MarketDataType.getById(istream.readIntNotNull())

            val response = MarketDataTypeResponse(
                version = version,
                requestId = requestId,
                marketDataType = marketDataType,
            )
            return response
        }
    }
}
