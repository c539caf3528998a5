/*
 * Turns the next-valid-id message into a NextValidIdResponse and can write it back out. Message 9
 * uses the plain stream, and message 209 uses a protobuf payload. Both parsers raise the shared
 * state.nextValidId and never lower it.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

class NextValidIdResponse(
    val nextValidId: Int
) : TwsResponse {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Writes version 1 before the id, matching the leading field that parseParameter reads and
        // drops, so a written message parses back to the same id.
        ostream.writeInt(1)
        ostream.writeInt(nextValidId)
    }

    override fun toString(): String {
        return "nextValidId($nextValidId)"
    }

    companion object Parser : TwsResponse.Parser {

        override val messageId: Int
            get() = 9

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): NextValidIdResponse {
            // leading version field, not used
            istream.readIntNotNull()
            val nextValidId = istream.readIntNotNull()
            // maxOf keeps state.nextValidId from going down: if state holds 120 and the message
            // says 100, state stays 120 while the returned response still carries 100.
            state.nextValidId = maxOf(nextValidId, state.nextValidId)
            return NextValidIdResponse(nextValidId)
        }

    }

    object ProtobufParser : TwsResponse.Parser {
        override val messageId: Int
            get() = 209

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): NextValidIdResponse {
            @OptIn(ExperimentalSerializationApi::class)
            val payload = ProtoBuf.decodeFromByteArray<Payload>(istream.readByteArray(countOfBytes))
            // An absent field 1 decodes as null and becomes 0, and the maxOf below then leaves any
            // positive state value unchanged.
            val nextValidId = payload.orderId ?: 0
            state.nextValidId = maxOf(nextValidId, state.nextValidId)
            return NextValidIdResponse(nextValidId)
        }

        @OptIn(ExperimentalSerializationApi::class)
        @Serializable
        private data class Payload(
            @ProtoNumber(1) val orderId: Int? = null
        )
    }
}
