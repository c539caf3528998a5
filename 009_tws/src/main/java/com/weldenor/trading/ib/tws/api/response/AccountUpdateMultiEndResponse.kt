/*
 * Represents the message that closes a multi-account update stream, carrying only a request id.
 * The nested Parser reads message 74 from the input stream, and writeParameter emits the same two
 * fields in the same order, a version then the id.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class AccountUpdateMultiEndResponse(
    override val requestId: Int
) : TwsResponseWithRequestId {

    object Parser : TwsResponse.Parser {
        override val messageId: Int = 74
        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): AccountUpdateMultiEndResponse {


            val versionOfMessages = istream.readStringNotNull().toInt()
            // Fields are read in wire order, so the version must be consumed first; non-numeric
            // text makes toInt throw.
            val requestId = istream.readStringNotNull().toInt()

            return AccountUpdateMultiEndResponse(
                requestId = requestId
            )
        }
    }

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Written before the id to match the order Parser reads.
        ostream.writeInt(1) // protocol version

        ostream.writeInt(requestId)
    }

    override fun toString(): String {
        return "accountUpdateMultiEnd(requestId = ${requestId})"
    }

}
