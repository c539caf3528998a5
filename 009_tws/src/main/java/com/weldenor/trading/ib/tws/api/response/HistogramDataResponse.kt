/*
 * Holds a histogram message as a request id plus price-to-size pairs, and converts it to and from
 * the stream; the companion parser reads fields in exactly the order writeParameter writes them:
 * id, pair count, then decimal/int pairs.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * A histogram data response. Can be read by a [TwsInputStream].
 */
class HistogramDataResponse(override val requestId: Int,
                            val histogram: Map<XBigNum, Int>) : TwsResponseWithRequestId {
    /**
     * Reads the id from Parser, so instance and parser always agree on 89.
     */
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)

        // The count precedes the pairs so the parser knows how many to read.
        ostream.writeInt(histogram.size)
        for ((price, size) in histogram) {
            ostream.writeDecimal(price)
            ostream.writeInt(size)
        }
    }

    override fun toString(): String {
        return buildString {
            append("histogramData(")
            append("requestId = $requestId, ")
            append(
                "histogram = {${histogram.entries.joinToString { (price, volume) ->
                    "$price: $volume"
                }}})"
            )
        }
    }

    companion object Parser: TwsResponse.Parser {
        override val messageId = 89
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): HistogramDataResponse {
            val requestId = istream.readIntNotNull()

            val histogramCount = istream.readIntNotNull()
            // mutableMapOf keeps insertion order; a repeated price keeps only its last size, so
            // the map may hold fewer entries than histogramCount.
            val histogram = mutableMapOf<XBigNum, Int>()

            // A zero or negative count runs no iterations, giving an empty histogram.
            repeat (histogramCount) {
                val price = istream.readDecimalNotNull()
                val size = istream.readIntNotNull()

                histogram[price] = size
            }

            return HistogramDataResponse(requestId, histogram)
        }
    }
}
