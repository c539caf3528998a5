/*
 * Holds the head-timestamp reply for one request and converts it to and from the TWS stream. The
 * nested Parser reads message 88, and writeParameter writes the same two fields in the same order.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

/**
 * Unlike FundamentalDataResponse, this message has no version field: on the wire it is only
 * requestId followed by the timestamp string.
 */
class HeadTimestampResponse(
    override val requestId: Int,
    val strHeadTimestamp: String
) : TwsResponseWithRequestId {
    override val messageId = Parser.messageId
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        ostream.writeString(strHeadTimestamp)
    }

    override fun toString() =
        "headTimestamp(requestId = $requestId, strHeadTimestamp = ${strHeadTimestamp.toSourceCode()})"

    object Parser : TwsResponse.Parser {
        override val messageId = 88

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HeadTimestampResponse {
            val requestId = istream.readIntNotNull()
            // The timestamp stays the string exactly as read, because no date parsing happens
            // here.
            val strHeadTimestamp = istream.readStringNotNull()
            return HeadTimestampResponse(requestId, strHeadTimestamp)
        }
    }
}
