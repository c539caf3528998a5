/*
 * Builds, sends and parses the request for option parameters of an underlying contract, which uses
 * message id 78. Parser turns incoming stream fields into an instance, and writeParameter writes
 * them back in the same order: requestId, symbol, futFopExchange, secType, conId. Both directions
 * first check that the negotiated API version reaches MIN_SERVER_VER_SEC_DEF_OPT_PARAMS_REQ.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.api.type.IContract

/**
 * @property requestId Identifies the request.
 * @property underlying Underlying instrument.
 */
class ReqSecDefOptParamsRequest internal constructor(
    val requestId: Int,
    val underlying: IContract,
    val futFopExchange: String?)
    : TwsRequest {

    /**
     * Delegates to Parser so the id used when sending matches the one used to recognise incoming
     * messages.
     */
    override val messageId: Int get() = Parser.messageId

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 78

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState)
                : ReqSecDefOptParamsRequest {
            // apiVersion must already be set, since the !! throws if it is null; require throws
            // when the version is older than the minimum.
            require(state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_SEC_DEF_OPT_PARAMS_REQ)
            val requestId = istream.readIntNotNull()
            val underlyingSymbol = istream.readStringNotNull()
            // Only futFopExchange is read as nullable, which pairs with writeString in
            // writeParameter; the read order must mirror the write order.
            val futFopExchange = istream.readString()
            val underlyingSecType = istream.readStringNotNull()
            val underlyingConId = istream.readIntNotNull()
            // The underlying is rebuilt from just conId, symbol and secType, the only contract
            // fields carried on the wire.
            return ReqSecDefOptParamsRequest(
                    requestId,
                    Contract(
                            underlyingConId,
                            underlyingSymbol,
                            underlyingSecType
                    ),
                    futFopExchange)
        }
    }

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        require(state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_SEC_DEF_OPT_PARAMS_REQ)
        ostream.writeInt(requestId)
        // symbol must be non-null here because of the !!, whereas futFopExchange and secType may
        // be written as null.
        ostream.writeStringNotNull(underlying.symbol!!)
        ostream.writeString(futFopExchange)
        ostream.writeString(underlying.secType)
        ostream.writeInt(underlying.conId)
    }

    override fun toString()
            = buildString {
        // Lists the fields in the same order as they are written to the stream.
        append("reqSecDefOptParams(")
        append("requestId = $requestId").append(", ")
        append("underlyingSymbol = ${underlying.symbol.toSourceCode()}").append(", ")
        append("futFopExchange = ${futFopExchange.toSourceCode()}").append(", ")
        append("underlyingSecType = ${underlying.secType.toSourceCode()}").append(", ")
        append("underlyingConId = ${underlying.conId}")
        append(")")
    }
}
