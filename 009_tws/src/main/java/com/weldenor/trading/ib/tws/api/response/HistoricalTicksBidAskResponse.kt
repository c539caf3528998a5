/*
 * Holds one batch of historical bid/ask ticks for a request and converts it to and from the TWS
 * stream format. The companion Parser reads the request id, a tick count, six fields per tick and
 * a done flag. writeParameter writes the same fields in the same order, so the two must change
 * together. Each tick's time is a count of epoch seconds.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlin.time.Instant

public class HistoricalTicksBidAskResponse(
    override val requestId: Int,
    public val ticks: List<HistoricalTickBidAsk>,
    public val done: Boolean,
) : TwsResponseWithRequestId {

    /**
     * Delegates to the companion, so every instance reports the same id that the parser is
     * registered under.
     */
    override val messageId: Int
        get() = Parser.messageId

    /**
     * The tick count is written before the ticks so that a reader knows how many six-field records
     * follow. Reordering any write here without changing parseParameter breaks the round trip.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(this.requestId)
        ostream.writeInt(this.ticks.size)
        for (tick in this.ticks) {
            ostream.writeLong(tick.time)
            ostream.writeInt(tick.mask)
            ostream.writeDecimal(tick.priceBid)
            ostream.writeDecimal(tick.priceAsk)
            ostream.writeDecimal(tick.sizeBid)
            ostream.writeDecimal(tick.sizeAsk)
        }
        ostream.writeBoolean(done)
    }

    override fun toString(): String {
        val ticks = this.ticks.joinToString(prefix = "[", postfix = "]") { tick ->
            with(tick) {
                "(time = ${time}, mask = ${mask}, priceBid = ${priceBid}, priceAsk = ${priceAsk}, sizeBid = ${sizeBid}, sizeAsk = ${sizeAsk})"
            }
        }
        return "historicalTicksBidAsk(requestId = ${this.requestId}, ticks = ${ticks}, done = ${this.done})"
    }

    public data class HistoricalTickBidAsk(
        public val time: Long,
        public val mask: Int,
        public val priceBid: XBigNum,
        public val priceAsk: XBigNum,
        public val sizeBid: XBigNum,
        public val sizeAsk: XBigNum,
    ) {

        /**
         * Reads time as whole seconds since the Unix epoch, so a time of 60 gives
         * 1970-01-01T00:01:00Z.
         */
        public fun getInstant(): Instant {
            return Instant.fromEpochSeconds(this.time)
        }
    }

    public companion object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 97

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalTicksBidAskResponse {

            val requestId = istream.readIntNotNull()
            val tickCount = istream.readIntNotNull()
            // A tickCount of zero or less makes an empty range, so no tick fields are read and the
            // list is empty. A wrong count shifts every later read, including done.
            val ticks =
                (0..<tickCount).map {
                    val time = istream.readLongNotNull()
                    val mask = istream.readIntNotNull()
                    val priceBid = istream.readDecimalNotNull()
                    val priceAsk = istream.readDecimalNotNull()
                    val sizeBid = istream.readDecimalNotNull()
                    val sizeAsk = istream.readDecimalNotNull()
                    HistoricalTickBidAsk(
                        time = time,
                        mask = mask,
                        priceBid = priceBid,
                        priceAsk = priceAsk,
                        sizeBid = sizeBid,
                        sizeAsk = sizeAsk
                    );
                }
            // The done flag comes only after all tick records have been consumed.
            val done = istream.readBooleanNotNull();

            return HistoricalTicksBidAskResponse(requestId, ticks, done);
        }
    }
}
