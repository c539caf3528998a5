/*
 * Represents the per-position daily PnL message (id 95), which the companion Parser reads from a
 * TwsInputStream and writeParameter writes back to a TwsOutputStream in the same field order:
 * request id, position, daily PnL, optional unrealized and realized PnL, then value. The two
 * optional fields are present only when the negotiated API version reaches their thresholds. Both
 * directions dereference state.apiVersion with !!, so the version must be set before either call.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * The single position daily PnL updates for the combination of subscribed account, contract and
 * reqId.
 */
class PnLSingleResponse(

    override val requestId: TwsRequestId,

    /**
     * The current size of the position.
     */
    val pos: XBigNum,

    /**
     * The new daily PnL value.
     */
    val dailyPnL: XBigNum,

    /**
     * The new unrealized PnL value.
     */
    val unrealizedPnL: XBigNum?,

    /**
     * The new realized PnL value.
     */
    val realizedPnL: XBigNum?,

    /**
     * The new value of position.
     */
    val value: XBigNum,

    ) : TwsResponseWithRequestId {

    /**
     * Delegates to the companion so that instances and the parser share one id.
     */
    override val messageId: TwsMessageId get() = PnLSingleResponse.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        // A whole position is sent as an integer and any other is sent as a decimal; for example,
        // 100.0 has a zero fractional part and goes out as writeInt(100), while 100.5 goes out as
        // a decimal.
        if (pos.fractionalPart() == XBigNum.ZERO) ostream.writeInt(pos.toInt()) else ostream.writeDecimal(pos)
        ostream.writeDecimal(dailyPnL)
        // These version gates must match the ones in parseParameter so that both sides agree on
        // which fields follow; below a threshold the field is not sent at all.
        if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_UNREALIZED_PNL)
            ostream.writeDecimal(unrealizedPnL)
        if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_REALIZED_PNL)
            // This field is nullable and is written with writeDecimalMaxAsNull, which pairs with
            // the nullable readDecimal in the parser.
            ostream.writeDecimalMaxAsNull(realizedPnL)
        ostream.writeDecimal(value)
    }

    override fun toString(): String = buildString {
        append("pnLSingleResponse(")
        append("requestId = $requestId, ")
        append("pos = $pos, ")
        append("dailyPnL = $dailyPnL, ")
        append("unrealizedPnL = $unrealizedPnL, ")
        append("realizedPnL = $realizedPnL, ")
        append("value = $value")
        append(")")
    }

    companion object Parser : TwsResponse.Parser {

        override val messageId: TwsMessageId get() = 95

        /**
         * countOfBytes is not used here. The fields are read positionally, so their order must
         * stay in step with writeParameter. Only realized PnL can come back null on newer
         * versions, because unrealized PnL uses readDecimalNotNull.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): PnLSingleResponse {
            return PnLSingleResponse(
                istream.readIntNotNull(),
                istream.readDecimalNotNull(),
                istream.readDecimalNotNull(),
                if (state.apiVersion!! < TwsApiVersion.MIN_SERVER_VER_UNREALIZED_PNL) null
                else istream.readDecimalNotNull(),
                if (state.apiVersion!! < TwsApiVersion.MIN_SERVER_VER_REALIZED_PNL) null
                else istream.readDecimal(),
                istream.readDecimalNotNull()
            )
        }

    }

}
