/*
 * Carries the tick-request parameters for one request id. Parser reads message 81's four fields
 * from a TwsInputStream in a fixed order, and writeParameter writes the same fields back in that
 * same order, so the two must change together.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class TickReqParamsResponse(
        override val requestId: Int,
        val minTick: XBigNum?,
        val bboExchange: String?,
        val snapshotPermissions: Int
) : TwsResponseWithRequestId {
    override val messageId: Int
        get() = Parser.messageId
    object Parser: TwsResponse.Parser {
        override val messageId: Int
            get() = 81
        /**
         * The read order must match writeParameter. minTick and bboExchange use nullable readers
         * and may be null, while requestId and snapshotPermissions use readIntNotNull.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): TickReqParamsResponse {
            val requestId = istream.readIntNotNull()
            val minTick = istream.readDecimal()
            val bboExchange = istream.readString()
            val snapshotPermissions = istream.readIntNotNull()
            return TickReqParamsResponse(requestId, minTick, bboExchange, snapshotPermissions)
        }
    }
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        ostream.writeDecimal(minTick)
        ostream.writeString(bboExchange)
        ostream.writeInt(snapshotPermissions)
    }

    /**
     * Only bboExchange is rendered through toSourceCode; the other fields use their plain string
     * form.
     */
    override fun toString(): String = "tickReqParams(requestId = $requestId, minTick = $minTick, bboExchange = ${bboExchange.toSourceCode()}, snapshotPermissions = $snapshotPermissions)"
}
