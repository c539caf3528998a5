/*
 * Represents message 81, a symbol lookup made of a request id and a text pattern. writeParameter
 * sends the id and then the pattern. Parser reads them in that order after checking the API
 * version.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class ReqMatchingSymbolsRequest(
    val requestId: Int,
    val pattern: String
) : TwsRequest {

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        // Pattern is non-nullable, so the NotNull writer is used. Parser pairs it with
        // readStringNotNull.
        ostream.writeStringNotNull(pattern)
    }

    override fun toString(): String {
        // Formats pattern through toSourceCode instead of inserting it raw.
        return "reqMatchingSymbols(requestId = $requestId, pattern = ${pattern.toSourceCode()})"
    }

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 81

        override suspend fun parseParameter(
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): ReqMatchingSymbolsRequest {
            // The !! and require both throw before any field is read, so a missing version or one
            // below MIN_SERVER_VER_REQ_MATCHING_SYMBOLS leaves the stream untouched.
            val apiVersion: Int = state.apiVersion!!
            require(apiVersion >= TwsApiVersion.MIN_SERVER_VER_REQ_MATCHING_SYMBOLS)

            val requestId = istream.readIntNotNull()
            val pattern = istream.readStringNotNull()
            return ReqMatchingSymbolsRequest(
                requestId = requestId,
                pattern = pattern
            )
        }
    }
}
