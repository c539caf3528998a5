/*
 * Writes and reads the current-time request in one layout. writeParameter sends only the version
 * int, and Parser reads that same single int back into a request, so the two stay in step.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/** Asks TWS for its current time (message id 49); answered by a CurrentTimeResponse. */
class ReqCurrentTimeRequest(val version: Int = 1) : TwsRequest {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
    }

    override fun toString(): String = "reqCurrentTime()"

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 49

        /**
         * The version read here becomes the new request's version, which toString does not show.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqCurrentTimeRequest =
            ReqCurrentTimeRequest(istream.readIntNotNull())
    }
}
