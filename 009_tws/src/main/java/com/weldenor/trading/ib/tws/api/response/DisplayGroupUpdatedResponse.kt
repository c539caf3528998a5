/*
 * Converts the display-group-updated message (id 68) between its typed form and the stream, with
 * version, request id and one contract-info string. Fields are written and read in the same order,
 * so a round trip keeps all three values.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class DisplayGroupUpdatedResponse(
    val version: Int = 1,
    override val requestId: Int,
    val contractInfo: String
) : TwsResponseWithRequestId {

    override val messageId get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        // Unlike the group list, contractInfo is written whole, with no splitting or joining.
        ostream.writeString(contractInfo)
    }

    /**
     * contractInfo goes through toSourceCode before it is placed in the debug text.
     */
    override fun toString() = "displayGroupUpdated(requestId = $requestId, contractInfo = ${toSourceCode(contractInfo)})"

    object Parser : TwsResponse.Parser {

        override val messageId get() = 68

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): DisplayGroupUpdatedResponse {
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            // The string is read whole and kept as is, even when it is empty.
            val contractInfo = istream.readStringNotNull()
            return DisplayGroupUpdatedResponse(version, requestId, contractInfo)
        }
    }
}
