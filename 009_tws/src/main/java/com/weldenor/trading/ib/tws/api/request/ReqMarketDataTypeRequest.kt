/*
 * Encodes and decodes message 59, which carries a version and a market data type. writeParameter
 * emits both as ints in that order, and the nested Parser reads them back in the same order,
 * turning the int into a MarketDataType through getById.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.MarketDataType

class ReqMarketDataTypeRequest(
    val version: Int = 1,
    val marketDataType: MarketDataType
) : TwsRequest {
    /**
     * Delegates to Parser, so writing and parsing share the single id 59.
     */
    override val messageId get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        // Sends the type's numeric id rather than the enum. Parser reverses this with
        // MarketDataType.getById.
        ostream.writeInt(marketDataType.id)
    }

    override fun toString(): String {
        return "reqMarketDataType(version=$version, marketDataType=$marketDataType)"
    }

    object Parser : TwsRequest.Parser {
        override val messageId: Int get() = 59

        override suspend fun parseParameter(
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): ReqMarketDataTypeRequest {
            val version = istream.readIntNotNull()
            val marketDataType = istream.readIntNotNull()

            return ReqMarketDataTypeRequest(
                version = version,
                marketDataType = MarketDataType.getById(marketDataType)
            )
        }
    }
}
