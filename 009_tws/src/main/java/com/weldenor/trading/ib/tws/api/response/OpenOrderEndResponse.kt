/*
 * Parses message 53, which marks the end of the open-order list, into a response holding only its
 * version field, and writes that field back out.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class OpenOrderEndResponse(
    val version: Int
) : TwsResponse {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Writes back the version exactly as parsed, so writing and then parsing gives the same
        // value, though toString leaves it out.
        ostream.writeInt(version)
    }

    override fun toString(): String {
        return "openOrderEnd()"
    }

    object Parser : TwsResponse.Parser {

        override val messageId: Int
            get() = 53

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): OpenOrderEndResponse {
            val version = istream.readIntNotNull()
            return OpenOrderEndResponse(version)
        }
    }
}
