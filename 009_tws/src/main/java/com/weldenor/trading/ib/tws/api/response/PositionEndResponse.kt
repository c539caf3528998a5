/*
 * Signals the end of the position list with message id 62 and carries only a version integer.
 * Because it is a singleton, the Parser reads and discards that integer and returns the same
 * object every time.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Indicates all the positions have been transmitted.
 */
object PositionEndResponse : TwsResponse {

    override val messageId: TwsMessageId get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(1) // version 1
    }

    override fun toString(): String {
        return "positionEnd()"
    }

    object Parser : TwsResponse.Parser {

        override val messageId: TwsMessageId get() = 62

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): PositionEndResponse {
            // The value is read only to consume it from the stream and is not checked.
            istream.readIntNotNull() // version 1
            return PositionEndResponse
        }

    }

}
