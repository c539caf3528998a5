/*
 * Decodes and encodes a message holding a batch of historical ticks for one request id, followed
 * by a boolean flag. The companion parser reads the fields in a fixed order: request id, tick
 * count, then time, an int, price and size for each tick, and finally the flag. writeParameter
 * emits the same order, so the two must be changed together.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.time.Instant

class HistoricalTicksResponse(
    override val requestId: Int,
    val ticks: List<HistoricalTick>,
    val done: Boolean
) : TwsResponseWithRequestId {
    companion object Parser : TwsResponse.Parser {
        override val messageId: Int get() {
            return 96
        }

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalTicksResponse {
            val requestId = istream.readIntNotNull()
            val tikCount = istream.readIntNotNull()
            // Reads exactly tikCount ticks in stream order. A count of zero yields an empty list
            // and goes straight to the flag.
            val ticks = (0 until tikCount).map {
                val time = istream.readLongNotNull()
                // This int is read so later fields stay aligned, and it is kept so writing
                // reproduces the same bytes.
                val unused = istream.readIntNotNull()
                val price = istream.readDecimalNotNull()
                val size = istream.readDecimalNotNull()
                HistoricalTick(time, unused, price, size)
            }
            val done = istream.readBooleanNotNull()

            return HistoricalTicksResponse(requestId, ticks, done)
        }
    }

    override val messageId: Int get() {
        return Parser.messageId
    }

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(this.requestId)
        // The count goes before the ticks so the parser knows how many four-field groups to read.
        ostream.writeInt(this.ticks.size)
        this.ticks.forEach {
            ostream.writeLong(it.time)
            ostream.writeInt(it._unused)
            ostream.writeDecimal(it.price)
            ostream.writeDecimal(it.size)
        }
        ostream.writeBoolean(this.done)
    }

    override fun toString(): String {
        // An empty tick list renders as "[]".
        val ticksStr = this.ticks.joinToString(prefix = "[", postfix = "]") {
            "(time = ${it.time}, unused = ${it._unused}, price = ${it.price}, size = ${it.size})"
        }
        return "historicalTicks(requestId = ${this.requestId}, ticks = $ticksStr, done = ${this.done})"
    }

    data class HistoricalTick(
        val time: Long,
        val _unused: Int,
        val price: XBigNum,
        val size: XBigNum
    ) {
        val instant: Instant
            get() = Instant.fromEpochSeconds(this.time)
    }
}
