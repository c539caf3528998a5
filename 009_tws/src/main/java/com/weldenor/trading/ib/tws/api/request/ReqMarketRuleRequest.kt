/*
 * Builds and parses message 91, whose only payload is a market rule id. Writing requires a
 * recorded server API version of at least MIN_SERVER_VER_MARKET_RULES. Parsing reads the single
 * int without checking the version.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class ReqMarketRuleRequest(
    val marketRuleId: Int
) : TwsRequest {

    override val messageId: Int get() {
        return Parser.messageId
    }

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The !! throws NullPointerException when state has no API version yet, so this call must
        // come after the version is known. A lower version then fails require with
        // IllegalArgumentException.
        val apiVersion = state.apiVersion!!
        require(apiVersion >= TwsApiVersion.MIN_SERVER_VER_MARKET_RULES)

        ostream.writeInt(marketRuleId)
    }

    override fun toString(): String {
        return "reqMarketRule(marketRuleId = $marketRuleId)"
    }

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 91

        override suspend fun parseParameter(
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): ReqMarketRuleRequest {
            val marketRuleId = istream.readIntNotNull()

            return ReqMarketRuleRequest(marketRuleId)
        }
    }
}
