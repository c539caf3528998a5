/*
 * Reads and writes the message that ends a snapshot's ticks for one request: a version integer
 * followed by the request id. The nested Parser object decodes the two integers in that order, and
 * writeParameter encodes them in the same order.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * The API returns this message after all the snapshot market data tickers have been received.
 */
class TickSnapshotEndResponse(
        val version: Int = 1,
        override val requestId: Int
) : TwsResponseWithRequestId {

    object Parser : TwsResponse.Parser {

        override val messageId: Int get() = 57

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState):
                TickSnapshotEndResponse {
            // Both fields are plain integers, so swapping these reads would silently exchange
            // version and requestId.
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()

            return TickSnapshotEndResponse(version, requestId)
        }
    }

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
    }


    override fun toString() = "tickSnapshotEnd(version = $version, requestId = $requestId)"

}
