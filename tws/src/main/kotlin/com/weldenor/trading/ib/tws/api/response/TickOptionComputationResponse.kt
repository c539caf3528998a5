/*
 * Carries the option model values of one market data tick and converts them both ways over the
 * wire, with the Parser and writeParameter using the same field order. Both sides derive one flag
 * from the API version in the shared state. On older servers that flag adds a leading message
 * version, and from price-based volatility on it adds a tick attribute. Unknown values are null in
 * memory and markers on the wire. On read, -1 or -2 and anything below them becomes null; on
 * write, null becomes the marker again.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.TickType

/**
 * Option greeks and model values of a market data subscription (message id 21). TWS marks an unknown
 * implied volatility, price, dividend or underlying price with -1 and an unknown delta, gamma, vega or theta
 * with -2; both arrive here as null.
 */
class TickOptionComputationResponse(
    override val requestId: Int,
    val tickType: TickType,
    val tickAttrib: Int?,
    val impliedVolatility: XBigNum?,
    val delta: XBigNum?,
    val optPrice: XBigNum?,
    val pvDividend: XBigNum?,
    val gamma: XBigNum?,
    val vega: XBigNum?,
    val theta: XBigNum?,
    val underlyingPrice: XBigNum?,
) : TwsResponseWithRequestId {

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // One flag drives both version-dependent choices, so the leading version and tickAttrib
        // can never both travel or both be missing.
        val priceBased = state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_PRICE_BASED_VOLATILITY.number
        // Example: an older server gets 6, requestId, tick type id, then the eight decimals; a
        // newer one gets requestId, tick type id, tickAttrib, then the eight decimals.
        if (!priceBased) ostream.writeInt(6)
        ostream.writeInt(requestId)
        ostream.writeInt(tickType.id)
        if (priceBased) ostream.writeInt(tickAttrib)
        // Null goes out as the same marker the Parser turns back into null: -1 for the volatility,
        // price, dividend and underlying fields, and -2 for the greeks.
        ostream.writeDecimal(impliedVolatility ?: MINUS_ONE)
        ostream.writeDecimal(delta ?: MINUS_TWO)
        ostream.writeDecimal(optPrice ?: MINUS_ONE)
        ostream.writeDecimal(pvDividend ?: MINUS_ONE)
        ostream.writeDecimal(gamma ?: MINUS_TWO)
        ostream.writeDecimal(vega ?: MINUS_TWO)
        ostream.writeDecimal(theta ?: MINUS_TWO)
        ostream.writeDecimal(underlyingPrice ?: MINUS_ONE)
    }

    override fun toString(): String =
        "tickOptionComputation(requestId = $requestId, tickType = $tickType, impliedVolatility = $impliedVolatility, delta = $delta, optPrice = $optPrice, gamma = $gamma, vega = $vega, theta = $theta, underlyingPrice = $underlyingPrice)"

    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 21

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): TickOptionComputationResponse {
            val priceBased = state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_PRICE_BASED_VOLATILITY.number
            // The message version is read only to move the stream past it; its value is not used.
            if (!priceBased) istream.readInt()
            val requestId = istream.readIntNotNull()
            val tickType = TickType.getById(istream.readIntNotNull())
            // On older servers no attribute is on the wire, and tickAttrib stays null.
            val tickAttrib = if (priceBased) istream.readInt() else null
            // Each decimal is kept only if it is strictly above its marker. Example: delta -2
            // gives null and delta -0.4 is kept; impliedVolatility -1 gives null and 0 is kept.
            return TickOptionComputationResponse(
                requestId = requestId,
                tickType = tickType,
                tickAttrib = tickAttrib,
                impliedVolatility = istream.readDecimal().unlessBelow(MINUS_ONE),
                delta = istream.readDecimal().unlessBelow(MINUS_TWO),
                optPrice = istream.readDecimal().unlessBelow(MINUS_ONE),
                pvDividend = istream.readDecimal().unlessBelow(MINUS_ONE),
                gamma = istream.readDecimal().unlessBelow(MINUS_TWO),
                vega = istream.readDecimal().unlessBelow(MINUS_TWO),
                theta = istream.readDecimal().unlessBelow(MINUS_TWO),
                underlyingPrice = istream.readDecimal().unlessBelow(MINUS_ONE),
            )
        }

        /** The marker value (or anything at or below it) means "not computed". */
        private fun XBigNum?.unlessBelow(marker: XBigNum): XBigNum? = this?.takeIf { it > marker }
    }

    /**
     * The parser and the writer share these markers, so both directions use the same -1 and -2.
     */
    private companion object {
        val MINUS_ONE = XBigNum(-1)
        val MINUS_TWO = XBigNum(-2)
    }
}
