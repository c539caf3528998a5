/*
 * Carries one PnL message in both directions. Parser reads the request id, the daily PnL and the
 * optional fields from the input stream, and writeParameter writes them in that same order. Both
 * sides check the negotiated state.apiVersion against the same two thresholds to decide which
 * optional fields are present, so reading and writing stay in step.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Daily PnL update, with unrealized and realized PnL depending on the server version.
 */
class PnLResponse(
    override val requestId: Int,
    val dailyPnL: XBigNum,
    val unrealizedPnL: XBigNum?,
    val realizedPnL: XBigNum?,
) : TwsResponseWithRequestId {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)

        ostream.writeDecimal(dailyPnL)

        // requireNotNull throws if state.apiVersion was never set.
        val apiVersion = requireNotNull(state.apiVersion)

        if (apiVersion >= TwsApiVersion.MIN_SERVER_VER_UNREALIZED_PNL) {
            ostream.writeDecimalMaxAsNull(unrealizedPnL)
        }

        if (apiVersion >= TwsApiVersion.MIN_SERVER_VER_REALIZED_PNL) {
            ostream.writeDecimalMaxAsNull(realizedPnL)
        }
    }

    override fun toString(): String {
        return "pnL(requestId = $requestId" +
                ", dailyPnL = $dailyPnL" +
                ", unrealizedPnL = $unrealizedPnL" +
                ", realizedPnL = $realizedPnL" +
                ")"
    }

    object Parser : TwsResponse.Parser {

        /**
         * Each instance reports this same id through its own messageId.
         */
        override val messageId: Int
            get() = 94

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): PnLResponse {
            val apiVersion = requireNotNull(state.apiVersion)

            val id = istream.readIntNotNull()
            val dailyPnL = istream.readDecimalNotNull()
            // On servers below the threshold, this field is not read from the stream and null is
            // stored instead.
            val unrealizedPnL = if (apiVersion < TwsApiVersion.MIN_SERVER_VER_UNREALIZED_PNL) null else istream.readDecimal()
            val realizedPnL = if (apiVersion < TwsApiVersion.MIN_SERVER_VER_REALIZED_PNL) null else istream.readDecimal()
            return PnLResponse(id, dailyPnL, unrealizedPnL, realizedPnL)
        }
    }
}
