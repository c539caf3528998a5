/*
 * Models a current-time reply with millisecond precision and the two ways it can be read. Parser,
 * message id 109, reads one required long of epoch milliseconds from the field stream.
 * ProtobufParser, message id 309, consumes countOfBytes raw bytes and decodes them as a protobuf
 * message whose field 1 holds the same value. Both yield this class, whose messageId delegates to
 * Parser, so writing any instance emits the 109 form as a single long.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

@OptIn(ExperimentalTime::class)
class CurrentTimeInMillisResponse(
    val timestamp: Instant
) : TwsResponse {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Epoch milliseconds drop any sub-millisecond part, so an instant 1.5 seconds after the
        // epoch is written as 1500.
        ostream.writeLong(timestamp.toEpochMilliseconds())
    }

    override fun toString(): String {
        return "currentTimeInMillis(timestamp = $timestamp)"
    }

    object Parser : TwsResponse.Parser {

        override val messageId : Int = 109

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): CurrentTimeInMillisResponse {
            val epochMillis = istream.readLongNotNull()
            return CurrentTimeInMillisResponse(Instant.fromEpochMilliseconds(epochMillis))
        }
    }

    object ProtobufParser : TwsResponse.Parser {

        override val messageId : Int = 309

        @Serializable
        private data class Payload(
            @ProtoNumber(1) val currentTimeInMillis: Long? = null
        )

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): CurrentTimeInMillisResponse {
            /**
             * Reading exactly countOfBytes keeps the stream positioned at the start of the next
             * message.
             */
            val bytes = istream.readByteArray(countOfBytes)
            val payload = ProtoBuf.decodeFromByteArray(Payload.serializer(), bytes)
            // A missing timestamp field is treated as the epoch
            return CurrentTimeInMillisResponse(Instant.fromEpochMilliseconds(payload.currentTimeInMillis ?: 0))
        }
    }
}
