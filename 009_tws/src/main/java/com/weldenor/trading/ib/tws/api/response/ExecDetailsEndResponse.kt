/*
 * Carries the end marker of an execution-details reply for one request id, both decoding it from a
 * TwsInputStream through Parser and encoding it back through writeParameter in the same field
 * order.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class ExecDetailsEndResponse(
    override val requestId: Int
) : TwsResponseWithRequestId {
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Writes a version value of 1 ahead of the request id, matching the leading field that
        // parseParameter reads and discards.
        ostream.writeInt(1)
        ostream.writeInt(requestId)
    }

    override fun toString(): String {
        return "execDetailsEnd(requestId = $requestId)"
    }

    object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 55

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): ExecDetailsEndResponse {
            // leading version field, not used
            istream.readIntNotNull()
            val requestid = istream.readIntNotNull()

            return ExecDetailsEndResponse(requestid)
        }
    }
}
