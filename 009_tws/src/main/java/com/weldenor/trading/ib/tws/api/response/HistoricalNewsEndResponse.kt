/*
 * Carries the end marker for a historical news request, read from and written to the TWS stream as
 * message 87. The Parser object reads the request id and then the hasMore flag, and writeParameter
 * emits the same two fields in the same order, so the two must change together.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

public class HistoricalNewsEndResponse(
    override val requestId: Int,
    val hasMore: Boolean
) : TwsResponseWithRequestId {

    override val messageId get(): Int = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        ostream.writeBoolean(hasMore)
    }

    override fun toString(): String {
        return "historicalNewsEnd(requestId = $requestId, hasMore = $hasMore)"
    }

    object Parser : TwsResponse.Parser {
        override val messageId get(): Int = 87

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalNewsEndResponse {
            // The order must match writeParameter: the request id comes first, then the flag.
            val requestId = istream.readIntNotNull()
            val hasMore = istream.readBooleanNotNull()
            return HistoricalNewsEndResponse(requestId, hasMore)
        }
    }

}
