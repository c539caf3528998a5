/*
 * Encodes and decodes a market rule message made of a rule id followed by a count-prefixed list of
 * price bands, each band being a low edge and an increment. writeParameter emits the fields in
 * exactly the order Parser reads them, so both must change together. Parser holds the message id
 * 93, and the response forwards to it.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Message id = 93
 */
class MarketRuleResponse(
    public val marketRuleId: Int,
    public val priceIncrements: List<PriceIncrement>,
) : TwsResponse {
    /**
     * Delegating to Parser keeps the id defined in one place.
     */
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(this.marketRuleId)

        // The count precedes the pairs so the reader knows how many to read, so two bands give
        // count 2 and then four decimals.
        ostream.writeInt(this.priceIncrements.size)
        for (inc in this.priceIncrements) {
            ostream.writeDecimal(inc.lowEdge)
            ostream.writeDecimal(inc.increment)
        }
    }

    data class PriceIncrement(
        val lowEdge: XBigNum,
        val increment: XBigNum,
    )

    override fun toString(): String {
        val priceIncrements = priceIncrements.joinToString {
            "(lowEdge = ${it.lowEdge}, increment = ${it.increment})"
        }
        return "marketRule(marketRuleId = $marketRuleId, priceIncrements = [$priceIncrements])"
    }

    object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 93

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): MarketRuleResponse {
            val marketRuleId = istream.readIntNotNull()
            // A count of zero or less yields an empty list, because 0 until count is then an empty
            // range.
            val count = istream.readIntNotNull()
            val priceIncrements = mutableListOf<PriceIncrement>()
            for (i in 0 until count) {
                val lowEdge = istream.readDecimalNotNull()
                val increment = istream.readDecimalNotNull()
                priceIncrements.add(PriceIncrement(lowEdge = lowEdge, increment = increment))
            }
            return MarketRuleResponse(marketRuleId = marketRuleId, priceIncrements = priceIncrements)
        }
    }
}
