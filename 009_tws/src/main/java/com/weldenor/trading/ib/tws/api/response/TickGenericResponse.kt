/*
 * Represents a generic tick: a decimal value tagged with a tick type for one request. The Parser
 * reads four fields in a fixed order into a new instance, and writeParameter writes them back in
 * that same order. messageId on the instance comes from the companion Parser, so it is always 45.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.TickType

class TickGenericResponse (

    val version: Int = 6,
    override val requestId: Int,
    val tickType: TickType,
    val value: XBigNum
    ) : TwsResponseWithRequestId {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(
        ostream: TwsOutputStream,
        state: TwsCommunicationState
    ) {
        // This order (version, request id, tick type id, decimal value) must match the read order
        // in parseParameter, or written messages would not parse back.
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        ostream.writeInt(tickType.id)
        ostream.writeDecimal(value)

    }

    override fun toString(): String =
        "tickGeneric(" +
                "version = $version, " +
                "requestId = $requestId, " +
                "tickType = ${tickType.name}, " +
                "value = $value" +
                ")"

    companion object Parser: TwsResponse.Parser {

        override val messageId: Int = 45

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): TickGenericResponse {

            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            // Turns the wire id into a TickType; how an unknown id is handled is up to
            // TickType.getById.
            val type = TickType.getById(istream.readIntNotNull())
            val value = istream.readDecimalNotNull()
            return TickGenericResponse(
                version = version,
                requestId = requestId,
                tickType = type,
                value = value
            )
        }

    }
}
