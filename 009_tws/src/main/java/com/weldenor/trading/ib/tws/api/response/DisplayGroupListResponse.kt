/*
 * Converts the display-group list message (id 67) between its typed form and the stream, with
 * version, request id and the group ids. writeParameter writes fields in the same order
 * Parser.parseParameter reads them, so a written message parses back to equal values.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class DisplayGroupListResponse(
    val version: Int = 1,
    override val requestId: Int,
    val groups: List<Int>
) : TwsResponseWithRequestId {

    override val messageId get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        // Group ids are joined with '|', so [1, 4] is written as "1|4" and an empty list as an
        // empty string.
        ostream.writeString(groups.joinToString("|"))
    }

    override fun toString() = "displayGroupList(requestId = $requestId, groups = [${groups.joinToString()}])"

    object Parser : TwsResponse.Parser {

        override val messageId get() = 67

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): DisplayGroupListResponse {
            val version = istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            val groupsStr = istream.readStringNotNull()
            // An empty list is written as an empty string
            val groups = if (groupsStr.isEmpty()) emptyList() else groupsStr.split('|').map { it.toInt() }
            return DisplayGroupListResponse(version, requestId, groups)
        }
    }
}
