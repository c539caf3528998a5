/*
 * Encodes and decodes the historical-data message with id 17: a request id, optional start and end
 * timestamps, and a list of price bars. The Parser companion reads the fields in wire order and
 * builds a response, and writeParameter emits them in the same order, so the two must change
 * together. Which fields are present depends on the negotiated API version in the shared
 * communication state, which must be set before either call, and for older servers on the
 * per-message version number. Volume, wap and count are nullable in Bar and travel as -1 when
 * absent.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

/**
 * Historical data
 *
 * @param version historical data version
 * @param requestId request id
 * @param startTimestamp starting date of the time-series
 * @param endTimestamp ending date of the time-series
 * @param bars list of bars
 */
public class HistoricalDataResponse(
    public val version: Int?,
    override val requestId: Int,
    public val startTimestamp: String?,
    public val endTimestamp: String?,
    public val bars: List<Bar>,
) : TwsResponseWithRequestId {

    /**
     * Delegates to the companion so that instances and the parser report the same id.
     */
    override val messageId: Int
        get() = Parser.messageId

    /** A historical bar. */
    public data class Bar(
        val timestamp: String,
        val open: XBigNum,
        val high: XBigNum,
        val low: XBigNum,
        val close: XBigNum,
        val volume: XBigNum?,
        val wap: XBigNum?,
        val hasGaps: String?,
        val count: Int?,
    )

    /**
     * Each condition here mirrors a read in parseParameter; if one side changes alone, the reader
     * consumes later fields in the wrong slots.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        /**
         * Throws IllegalArgumentException when no API version has been negotiated yet.
         */
        val apiVersion = requireNotNull(state.apiVersion)
        /**
         * The version number is on the wire only for servers below this threshold, which is why
         * parsed responses from newer servers carry a null version.
         */
        if (apiVersion < TwsApiVersion.MIN_SERVER_VER_SYNT_REALTIME_BARS) {
            ostream.writeInt(version)
        }
        ostream.writeInt(requestId)
        /**
         * A null version counts as recent, so the timestamps are written; for example version 2
         * omits them and version 3 writes them.
         */
        if (version == null || version > 2) {
            ostream.writeString(startTimestamp)
        }
        if (version == null || version > 2) {
            ostream.writeString(endTimestamp)
        }
        /**
         * The count precedes the bars so the reader knows how many to read; an empty list writes 0
         * and no bars.
         */
        ostream.writeInt(bars.size)
        for (bar in bars) {
            ostream.writeString(bar.timestamp)
            ostream.writeDecimal(bar.open)
            ostream.writeDecimal(bar.high)
            ostream.writeDecimal(bar.low)
            ostream.writeDecimal(bar.close)
            // Missing volume and wap are sent as -1
            ostream.writeDecimal(bar.volume ?: XBigNum.MINUS_ONE)
            ostream.writeDecimal(bar.wap ?: XBigNum.MINUS_ONE)
            // The gaps flag exists only for servers below the threshold, matching the read side.
            if (apiVersion < TwsApiVersion.MIN_SERVER_VER_SYNT_REALTIME_BARS) {
                ostream.writeString(bar.hasGaps)
            }
            // Count is sent from version 3 on, or whenever version is null, with a null count
            // written as -1.
            if (version == null || version >= 3) {
                ostream.writeInt(bar.count ?: -1)
            }
        }
    }

    /**
     * Strings are rendered with toSourceCode, while numbers and nullable fields appear as plain
     * values or null.
     */
    override fun toString(): String =
        "historicalData(" +
            "version = $version, " +
            "requestId = $requestId, " +
            "startTimestamp = ${startTimestamp.toSourceCode()}, " +
            "endTimestamp = ${endTimestamp.toSourceCode()}, " +
            "bars = ${this.bars.joinToString(prefix = "[", postfix = "]") { bar ->
                with(bar) {
                    "(" +
                        "timestamp = ${timestamp.toSourceCode()}, " +
                        "open = $open, " +
                        "high = $high, " +
                        "low = $low, " +
                        "close = $close, " +
                        "volume = $volume, " +
                        "wap = $wap, " +
                        "hasGaps = $hasGaps, " +
                        "count = $count)"
                }
            }}" +
            ")"

    public companion object Parser : TwsResponse.Parser {

        /**
         * Identifier that selects this parser for incoming messages.
         */
        override val messageId: Int
            get() = 17

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalDataResponse = with(istream) {
            // Same precondition as writeParameter.
            val apiVersion = requireNotNull(state.apiVersion)
            val version =
                if (apiVersion < TwsApiVersion.MIN_SERVER_VER_SYNT_REALTIME_BARS) {
                    readInt()
                } else {
                    null
                }
            val requestId = readIntNotNull()
            val startTimestamp = if (version == null || version > 2) readString() else null
            val endTimestamp = if (version == null || version > 2) readString() else null
            // Zero yields an empty list, and the map reads exactly this many bars, in order.
            val countBars = readIntNotNull()
            val bars =
                (0 until countBars).map {
                    val timestamp = readStringNotNull()
                    val open = readDecimalNotNull()
                    val high = readDecimalNotNull()
                    val low = readDecimalNotNull()
                    val close = readDecimalNotNull()
                    // Volume and wap are always present on the wire; -1 is turned into null when
                    // the Bar is built.
                    val volume = readDecimalNotNull()
                    val wap = readDecimalNotNull()
                    val hasGaps =
                        if (apiVersion < TwsApiVersion.MIN_SERVER_VER_SYNT_REALTIME_BARS) {
                            readString()
                        } else {
                            null
                        }
                    // When count is not on the wire (version 1 or 2), -1 is substituted, so the
                    // Bar gets a null count just as for an explicit -1.
                    val count = if (version == null || version >= 3) readIntNotNull() else -1
                    // A value of -1 marks a missing field
                    Bar(
                        timestamp = timestamp,
                        open = open,
                        high = high,
                        low = low,
                        close = close,
                        volume = if (volume == XBigNum.MINUS_ONE) null else volume,
                        wap = if (wap == XBigNum.MINUS_ONE) null else wap,
                        hasGaps = hasGaps,
                        count = if (count == -1) null else count)
                }
            // Built only after every bar has been read, so the whole message has been consumed.
            HistoricalDataResponse(
                version = version,
                requestId = requestId,
                startTimestamp = startTimestamp,
                endTimestamp = endTimestamp,
                bars = bars)
        }
    }
}
