/*
 * Encodes and decodes one historical-data bar update, using message id 90 for both directions. The
 * companion Parser reads the fields from a TwsInputStream into a new instance, and writeParameter
 * writes them back in the same sequence. The read and write order must stay in lockstep.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Update of a single historical data bar.
 *
 * Fields are transferred in this order: requestId, barCount, date, open,
 * close, high, low, wap (weighted average price) and volume.
 */
class HistoricalDataUpdateResponse(
        override val requestId: Int,
        val barCount: Int?,
        val date: String?,
        val open: XBigNum?,
        val close: XBigNum?,
        val high: XBigNum?,
        val low: XBigNum?,
        val wap: XBigNum?,
        val volume: XBigNum?
) : TwsResponseWithRequestId {
    /**
     * Delegates to the companion so an instance and its parser always report the same id.
     */
    override val messageId: Int
        get() = Parser.messageId

    /**
     * Writes fields in exactly the order parseParameter reads them; reordering either side would
     * shift every later field onto the wrong property.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        ostream.writeInt(barCount)
        ostream.writeString(date)
        ostream.writeDecimal(open)
        ostream.writeDecimal(close)
        ostream.writeDecimal(high)
        ostream.writeDecimal(low)
        ostream.writeDecimal(wap)
        ostream.writeDecimal(volume)
    }

    override fun toString(): String {
        return "historicalDataUpdate(requestId=$requestId, barCount=$barCount, date=$date" +
                ", open=$open, close=$close, high=$high, low=$low, wap=$wap" +
                ", volume=$volume)"
    }

    companion object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 90

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): HistoricalDataUpdateResponse {
            // Only requestId uses the not-null read, matching its non-nullable property; every
            // other field may come back null.
            val requestId = istream.readIntNotNull()
            val barCount = istream.readInt()
            val date = istream.readString()
            val open = istream.readDecimal()
            val close = istream.readDecimal()
            val high = istream.readDecimal()
            val low = istream.readDecimal()
            val wap = istream.readDecimal()
            val volume = istream.readDecimal()

            // Arguments follow the constructor's order, which is also the read order.
            return HistoricalDataUpdateResponse(
                    requestId, barCount, date, open, close, high, low, wap, volume
            )
        }
    }
}
