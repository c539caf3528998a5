/*
 * Models one level-2 market depth update (message id 13) and moves it to and from the TWS stream.
 * The companion Parser reads the fields in a fixed order, and writeParameter writes them back in
 * the same order, so the two must change together. Both need state.apiVersion to be set first.
 * Both include the trailing smart-depth field only when that version reaches
 * MIN_SERVER_VER_SMART_DEPTH.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Properties are declared in the same order the fields travel on the wire.
 */
class MarketDepthL2Response(
    val version: Int,
    override val requestId: Int,
    val position: Int,
    val marketMaker: String,
    val operation: Int,
    val side: Int,
    val price: XBigNum,
    val size: XBigNum,
    val isSmartDepth: Boolean
) : TwsResponseWithRequestId {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // requireNotNull throws IllegalArgumentException if no API version has been stored in the
        // state yet.
        val apiVersion = requireNotNull(state.apiVersion)
        with(ostream) {
            writeInt(version)
            writeInt(requestId)
            writeInt(position)
            writeStringNotNull(marketMaker)
            writeInt(operation)
            writeInt(side)
            writeDecimal(price)
            writeDecimal(size)
            // Below the smart-depth version nothing is written for the flag, matching the parser,
            // which then reads nothing and yields false.
            if (apiVersion >= TwsApiVersion.MIN_SERVER_VER_SMART_DEPTH) {
                writeBoolean(isSmartDepth)
            }
        }
    }

    override fun toString(): String {
        return "marketDepthL2(version = $version," +
                " requestId = $requestId," +
                " position = $position," +
                " marketMaker = \"$marketMaker\"," +
                " operation = $operation," +
                " side = $side," +
                " price = $price," +
                " size = $size," +
                " isSmartDepth = $isSmartDepth)"
    }
    /**
     * The companion is itself the parser, so the instance messageId simply delegates here and both
     * always report 13.
     */
    companion object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 13

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): TwsResponse {
            val apiVersion = requireNotNull(state.apiVersion)
            // Each read consumes the next field, so this order must mirror writeParameter exactly.
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            val position = istream.readIntNotNull()
            val marketMaker = istream.readStringNotNull()
            val operation = istream.readIntNotNull()
            val side = istream.readIntNotNull()
            val price = istream.readDecimalNotNull()
            val size = istream.readDecimalNotNull()
            // The smart-depth flag arrives as an optional numeric string; any non-zero value means true.
            val isSmartDepth =
                if (apiVersion < TwsApiVersion.MIN_SERVER_VER_SMART_DEPTH) {
                    // Older servers send no flag, so no input is consumed here.
                    false
                } else {
                    // For example, "1" or "5" gives true, while "0" or a null string gives false.
                    // A non-numeric string makes toInt throw NumberFormatException.
                    istream.readString()?.toInt()?.let { it != 0 } == true
                }
            return MarketDepthL2Response(
                version,
                requestId,
                position,
                marketMaker,
                operation,
                side,
                price,
                size,
                isSmartDepth
            )
        }
    }

}
