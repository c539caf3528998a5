/*
 * Carries the end marker of an account summary for one request id, as message 64. writeParameter
 * emits version and then requestId, and the parser reads two ints back in that same order, so both
 * sides must keep it.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class AccountSummaryEndResponse(
        val version: Int = 1,
        override val requestId: Int): TwsResponseWithRequestId {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
    }

    override fun toString(): String {
        return "accountSummaryEnd(requestId = $requestId)"
    }

    object Parser: TwsResponse.Parser {
        override val messageId: Int
            get() = 64

        /**
         * The first int read becomes version and the second becomes requestId, matching the
         * positional constructor order.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState)
                = AccountSummaryEndResponse(
                    istream.readIntNotNull(),
                    istream.readIntNotNull())
    }
}
