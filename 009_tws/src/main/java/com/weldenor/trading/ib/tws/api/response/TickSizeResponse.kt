/*
 * Carries a size tick for one request. The companion Parser decodes message 2 as version, request
 * id, tick type id and a non-null decimal size, and writeParameter emits the same four fields in
 * the same order, writing the tick type as its id.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.TickType

class TickSizeResponse(
        val version: Int,
        override val requestId: Int,
        val tickType: TickType,
        val size : XBigNum
) : TwsResponseWithRequestId {
    companion object Parser: TwsResponse.Parser {
        override val messageId: Int
            get() = 2
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): TickSizeResponse {
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            // The raw int is mapped through TickType.getById, and writeParameter reverses this
            // with tickType.id, so an id has to map back to itself.
            val type = TickType.getById(istream.readIntNotNull())
            val size = istream.readDecimalNotNull()
            return TickSizeResponse(version, requestId, type, size)
        }
    }
    override val messageId: Int
        get() = Parser.messageId
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        ostream.writeInt(tickType.id)
        ostream.writeDecimal(size)
    }

    /**
     * The tick type is shown by its name, not by the numeric id that goes on the wire.
     */
    override fun toString(): String ="tickSize(version = $version, requestId = $requestId, tickType = ${tickType.name}, size = $size)"
}
