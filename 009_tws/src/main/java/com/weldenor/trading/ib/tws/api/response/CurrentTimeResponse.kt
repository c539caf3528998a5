/*
 * Models the second-precision current-time reply, message id 49, which carries a version number
 * ahead of the timestamp. writeParameter and Parser.parseParameter use the same field order, an
 * int version then a long of epoch seconds, and the parser requires both fields to be present.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
class CurrentTimeResponse(
    val version: Int = 1,
    val timestamp: Instant
    ) : TwsResponse {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        // Only whole seconds are written, so an instant 12.7 seconds after the epoch goes out as
        // 12.
        ostream.writeLong(timestamp.epochSeconds)
    }

    override fun toString(): String {
        return "currentTime(timestamp = $timestamp)"
    }

    object Parser : TwsResponse.Parser {

        override val messageId: Int = 49

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): CurrentTimeResponse {
            val version = istream.readIntNotNull()
            val epochSeconds = istream.readLongNotNull()
            return CurrentTimeResponse(version, Instant.fromEpochSeconds(epochSeconds))
        }
    }
}
