/*
 * Writes and reads the end marker in one two-int layout, version then request id, so Parser
 * restores what writeParameter sent.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/** Marks the end of the contract details of one request (message id 52). */
class ContractDetailsEndResponse(
    val version: Int = 1,
    override val requestId: Int,
) : TwsResponseWithRequestId {

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
    }

    override fun toString(): String = "contractDetailsEnd(requestId = $requestId)"

    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 52

        /**
         * The two reads run in argument order, version before requestId, to match writeParameter.
         * The requestId lets filterByRequestId tie the marker to its request.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState) =
            ContractDetailsEndResponse(istream.readIntNotNull(), istream.readIntNotNull())
    }
}
