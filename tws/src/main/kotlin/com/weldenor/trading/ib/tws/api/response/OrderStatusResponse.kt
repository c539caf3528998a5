/*
 * Carries an order's status report over the TWS wire in both directions: the Parser reads the
 * fields into an instance, and writeParameter writes them back in the same order. Both sides read
 * the negotiated API version from the shared communication state. That version decides whether a
 * message version leads the fields and whether the market cap price ends them, so reader and
 * writer stay in step.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Status of an order (message id 3). Servers before the market-cap-price version send a version field
 * first; the market cap price itself travels from that version on.
 */
class OrderStatusResponse(
    val orderId: Int,
    val status: String?,
    val filled: XBigNum?,
    val remaining: XBigNum?,
    val avgFillPrice: XBigNum?,
    val permId: Int,
    val parentId: Int?,
    val lastFillPrice: XBigNum?,
    val clientId: Int?,
    val whyHeld: String?,
    val mktCapPrice: XBigNum? = null,
) : TwsResponseWithRequestId {

    /**
     * Order status is matched to its request by the order id, so whoever waits on that order id
     * receives it.
     */
    override val requestId: Int get() = orderId

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The handshake must have set apiVersion before any write; a null version throws here.
        val sv = state.apiVersion!!
        // Example: below MIN_SERVER_VER_MARKET_CAP_PRICE the frame is 6, orderId, …, whyHeld; at
        // or above it the frame is orderId, …, whyHeld, mktCapPrice.
        if (sv < TwsApiVersion.MIN_SERVER_VER_MARKET_CAP_PRICE.number) ostream.writeInt(6)
        ostream.writeInt(orderId)
        ostream.writeString(status)
        ostream.writeDecimal(filled)
        ostream.writeDecimal(remaining)
        ostream.writeDecimal(avgFillPrice)
        ostream.writeInt(permId)
        ostream.writeInt(parentId)
        ostream.writeDecimal(lastFillPrice)
        ostream.writeInt(clientId)
        ostream.writeString(whyHeld)
        if (sv >= TwsApiVersion.MIN_SERVER_VER_MARKET_CAP_PRICE.number) ostream.writeDecimal(mktCapPrice)
    }

    override fun toString(): String =
        "orderStatus(orderId = $orderId, status = $status, filled = $filled, remaining = $remaining, avgFillPrice = $avgFillPrice, permId = $permId, parentId = $parentId)"

    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 3

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): OrderStatusResponse {
            val sv = state.apiVersion!!
            // The leading message version is read and dropped; only the API version decides which
            // fields follow.
            if (sv < TwsApiVersion.MIN_SERVER_VER_MARKET_CAP_PRICE.number) istream.readInt()
            // Named arguments are evaluated in the order written, and that order is the wire
            // order. permId is read as a long and narrowed to Int, and it becomes 0 when the field
            // is empty.
            return OrderStatusResponse(
                orderId = istream.readIntNotNull(),
                status = istream.readString(),
                filled = istream.readDecimal(),
                remaining = istream.readDecimal(),
                avgFillPrice = istream.readDecimal(),
                permId = istream.readLong()?.toInt() ?: 0,
                parentId = istream.readInt(),
                lastFillPrice = istream.readDecimal(),
                clientId = istream.readInt(),
                whyHeld = istream.readString(),
                mktCapPrice = if (sv >= TwsApiVersion.MIN_SERVER_VER_MARKET_CAP_PRICE.number) istream.readDecimal() else null,
            )
        }
    }
}
