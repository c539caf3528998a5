/*
 * Defines message 82, a request with no payload, as a singleton that also serves as its own parsed
 * result. Writing and parsing both only check that the API version is at least
 * MIN_SERVER_VER_REQ_MKT_DEPTH_EXCHANGES, and nothing is written or read.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

object ReqMktDepthExchangeRequest : TwsRequest {

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(
        ostream: TwsOutputStream,
        state: TwsCommunicationState
    ) {
        // requireNotNull throws IllegalArgumentException when no version is recorded. require then
        // rejects lower versions, so a successful call emits no bytes.
        val apiVersion = requireNotNull(state.apiVersion)
        require(apiVersion >= TwsApiVersion.MIN_SERVER_VER_REQ_MKT_DEPTH_EXCHANGES)
    }

    override fun toString(): String {
        return "reqMktDepthExchange()"
    }

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 82

        override suspend fun parseParameter(
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): ReqMktDepthExchangeRequest {
            val apiVersion = requireNotNull(state.apiVersion)
            require(apiVersion >= TwsApiVersion.MIN_SERVER_VER_REQ_MKT_DEPTH_EXCHANGES)

            return ReqMktDepthExchangeRequest
        }
    }
}
