/*
 * Holds a fundamental-data reply for one request and converts it to and from the TWS stream. The
 * nested Parser reads message 51, and writeParameter writes the same fields back.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class FundamentalDataResponse(
    val version: Int = 1,
    override val requestId: Int,
    val data: String
) : TwsResponseWithRequestId {
    override val messageId = Parser.messageId
    /**
     * The write order (version, requestId, data) must match the read order in parseParameter.
     * Swapping two writes would put values into the wrong fields when the message is parsed again.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        ostream.writeString(data)
    }

    override fun toString() =
        "fundamentalData(version = $version, requestId = $requestId, data = ${data.toSourceCode()})"

    object Parser : TwsResponse.Parser {
        override val messageId = 51

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): FundamentalDataResponse {
            // The version is kept as read, not checked, so any value on the stream reaches the
            // constructor unchanged.
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            val data = istream.readStringNotNull()
            return FundamentalDataResponse(version, requestId, data)
        }
    }
}
