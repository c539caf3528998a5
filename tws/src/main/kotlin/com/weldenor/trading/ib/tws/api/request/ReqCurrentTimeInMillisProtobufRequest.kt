package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * The protobuf form of [ReqCurrentTimeInMillisRequest] (message id 105 + 200) for servers from the protobuf
 * version on; its protobuf message has no fields, so nothing follows the id.
 */
class ReqCurrentTimeInMillisProtobufRequest : TwsRequest {

    /**
     * 105 + 200. There is no parser for this id, so reading it back gives an UnknownRequest.
     */
    override val messageId: Int
        get() = 305

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {}

    override fun toString(): String = "reqCurrentTimeInMillisProtobuf()"
}
