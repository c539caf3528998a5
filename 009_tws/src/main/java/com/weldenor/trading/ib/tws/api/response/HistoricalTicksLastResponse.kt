/*
 * Decodes and encodes a TWS message that carries a batch of historical last-trade ticks for one
 * request. The companion Parser reads the request id, a tick count, that many tick records and
 * then a done flag. writeParameter emits the same fields in the same order, so a change to one
 * side must be mirrored in the other. toString lists every tick's fields for logging.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.time.Instant

class HistoricalTicksLastResponse(
    override val requestId: Int,
    val ticks: List<HistoricalTickLast>,
    val done: Boolean
) : TwsResponseWithRequestId {
    companion object Parser : TwsResponse.Parser {
        /**
         * The instance messageId below also returns this value, so parsing and writing share the
         * same id, 98.
         */
        override val messageId: Int
            get() = 98
        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalTicksLastResponse {
            return HistoricalTicksLastResponse(
                requestId = istream.readIntNotNull(),
                ticks = buildList {
                    // The count is read first and decides how many tick records follow. With a
                    // count of zero the list is empty, and the next value read is the done flag.
                    repeat(istream.readIntNotNull()) {
                        // Named arguments are evaluated in the order they are written, so the
                        // stream is consumed as time, mask, price, size, exchange and special
                        // conditions.
                        add(HistoricalTickLast(
                            time = istream.readLongNotNull(),
                            mask = istream.readIntNotNull(),
                            price = istream.readDecimalNotNull(),
                            size = istream.readDecimalNotNull(),
                            exchange = istream.readString(),
                            specialConditions = istream.readString()
                        ))
                    }
                },
                done = istream.readBooleanNotNull()
            )
        }
    }

    override val messageId: Int
        get() = Parser.messageId
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        // The size goes out ahead of the ticks because the parser reads this count to know how
        // many records to consume.
        ostream.writeInt(ticks.size)
        ticks.forEach { tick ->
            ostream.writeLong(tick.time)
            ostream.writeInt(tick.mask)
            ostream.writeDecimal(tick.price)
            ostream.writeDecimal(tick.size)
            ostream.writeString(tick.exchange)
            ostream.writeString(tick.specialConditions)
        }
        // The done flag is written after all ticks, matching the last read in parseParameter.
        ostream.writeBoolean(done)
    }

    override fun toString(): String {
        val ticksStr = ticks.joinToString(prefix = "[", postfix = "]") { tick ->
            "(time = ${tick.time}, mask = ${tick.mask}, price = ${tick.price}, size = ${tick.size}, " +
                    "exchange = ${tick.exchange}, specialConditions = ${tick.specialConditions})"
        }
        return "historicalTicksLast(requestId = $requestId, ticks = $ticksStr, done = $done)"
    }

    data class HistoricalTickLast(
        val time: Long,
        val mask: Int,
        val price: XBigNum,
        val size: XBigNum,
        val exchange: String?,
        val specialConditions: String?
    ) {
        /**
         * time is read as whole seconds since the Unix epoch, so a time of 60 gives an instant one
         * minute after the epoch.
         */
        val instant: Instant
            get() = Instant.fromEpochSeconds(time)
    }
}
