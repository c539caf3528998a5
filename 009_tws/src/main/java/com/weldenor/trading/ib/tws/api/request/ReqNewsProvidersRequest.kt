/*
 * Encodes and decodes the request for news providers, which carries no payload. Writing emits
 * nothing beyond the message id. Parsing only checks the negotiated API version and then returns
 * the shared instance.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * A singleton is enough because the request holds no fields.
 */
object ReqNewsProvidersRequest : TwsRequest {

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // there is no version field defined
    }

    override fun toString(): String {
        return "reqNewsProviders()"
    }

    object Parser : TwsRequest.Parser {

        override val messageId: Int get() = 85

        /**
         * Fails if state.apiVersion is still null. require throws IllegalArgumentException when
         * the version is below MIN_SERVER_VER_REQ_NEWS_PROVIDERS.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqNewsProvidersRequest {
            // validate version
            state.apiVersion!!.let { apiVersion -> require (apiVersion >= TwsApiVersion.MIN_SERVER_VER_REQ_NEWS_PROVIDERS) }

            // there are no arguments defined, hence, also no data to parse

            return ReqNewsProvidersRequest
        }

    }

}
