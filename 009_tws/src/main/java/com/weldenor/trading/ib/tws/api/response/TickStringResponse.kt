/*
 * Carries one string-valued tick for a market data request: version, request id, tick type and
 * text. The companion Parser reads the four fields in that order and turns the raw tick type
 * integer into a TickType. writeParameter emits the fields in the same order, writing tickType.id
 * back as the integer.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.type.TickType

/**
 * The API receives string data values when they change.
 */
class TickStringResponse(
    val version: Int,
    override val requestId: Int,
    val tickType: TickType,
    val value: String
) : TwsResponseWithRequestId {

    /**
     * Because this is a named companion object, its members are reachable through the class name
     * as well as through Parser.
     */
    companion object Parser : TwsResponse.Parser {

        override val messageId: Int get() = 46

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): TickStringResponse {
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            // writeParameter reverses this mapping through tickType.id, so the output integer
            // matches the input only if getById and id round-trip.
            val tickType = TickType.getById(istream.readIntNotNull())
            val value = istream.readStringNotNull()

            return TickStringResponse(version, requestId, tickType, value)
        }
    }

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        ostream.writeInt(tickType.id)
        ostream.writeStringNotNull(value)
    }

    /**
     * The text is passed through toSourceCode before it goes into the log string, while the other
     * fields are printed as they are.
     */
    override fun toString() =
        "tickString(version = $version, requestId = $requestId, " +
                "tickType = ${tickType.name}, value = ${value.toSourceCode()})"
}
