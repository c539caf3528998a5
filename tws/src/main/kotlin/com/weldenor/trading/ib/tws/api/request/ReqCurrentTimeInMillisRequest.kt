package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/** Asks TWS for its current time in milliseconds (message id 105, no fields); answered by a CurrentTimeInMillisResponse. */
class ReqCurrentTimeInMillisRequest : TwsRequest {

    /**
     * The id comes from the parser, so writer and reader cannot disagree on it.
     */
    override val messageId: Int
        get() = Parser.messageId

    /**
     * No fields: the frame holds only the message id.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {}

    override fun toString(): String = "reqCurrentTimeInMillis()"

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 105

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState) =
            ReqCurrentTimeInMillisRequest()
    }
}
