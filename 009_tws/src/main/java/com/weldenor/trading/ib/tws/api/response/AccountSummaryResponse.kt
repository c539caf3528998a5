/*
 * Holds one account summary row for a request, as message 63. Group and tag are required strings,
 * while value and currency may be null. writeParameter and the parser walk the same field order
 * (version, requestId, group, tag, value, currency), so a change to one must be mirrored in the
 * other. toString renders each string field through toSourceCode.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class AccountSummaryResponse(

        override val requestId: Int,

        val group: String,

        val tag: String,

        val value: String?,

        val currency: String?): TwsResponseWithRequestId {

    /**
     * Mutable so the parser can record the version it read; constructing an instance directly
     * leaves it at 1.
     */
    var version: Int = 1

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(requestId)
        ostream.writeStringNotNull(group)
        ostream.writeStringNotNull(tag)
        ostream.writeString(value)
        ostream.writeString(currency)
    }

    override fun toString(): String {
        return "accountSummary(requestId = $requestId, " +
                "group = ${group.toSourceCode()}, " +
                "tag = ${tag.toSourceCode()}, " +
                "value = ${value.toSourceCode()}, " +
                "currency = ${currency.toSourceCode()})"
    }

    object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 63

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): AccountSummaryResponse {
            // Version comes first on the stream but is not a constructor parameter, so it is held
            // here and assigned after construction via apply.
            val version = istream.readIntNotNull()
            return AccountSummaryResponse(

                istream.readIntNotNull(),     // requestId
                istream.readStringNotNull(),  // group
                istream.readStringNotNull(),  // tag
                istream.readString(),         // value
                istream.readString()          // currency
            ).apply {

            this.version = version
            }
        }
    }
}
