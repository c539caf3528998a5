/*
 * Builds the market-depth request sent to TWS, and reads one back through Parser. Each value goes
 * into a name-to-value map that is handed to the generated base. The two field overrides change
 * how two fields reach the stream: the contract date is reformatted, and the options list is
 * flattened into one string. Parser owns the message id that instances report, and it reverses the
 * options encoding when a request is read.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toTwsRequestDate
import generated.com.xorrus.trading.ib.tws.api.request.GeneratedMarketDepthRequest

class MarketDepthRequest : GeneratedMarketDepthRequest {
    /**
     * Taken from Parser, so a request that is built and one that is parsed report the same id.
     */
    override val messageId
        get() = Parser.messageId

    override suspend fun writeFieldLastTradeDateOrContractMonth(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        // The value is passed through toTwsRequestDate, and only that result is written to the
        // stream.
        ostream.writeString(value.toTwsRequestDate())
    }

    /**
     * Options are written as one string of key=value pairs, each ended by a semicolon as TWS reads
     * tag-value lists. For example, a=1 and b=2 become "a=1;b=2;". An empty list writes an empty
     * string.
     */
    override suspend fun writeFieldMarketDepthOptions(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataMarketDepthOptions>) {
        ostream.writeString(value.joinToString("", transform = {it.key + "=" + it.value + ";"}))
    }

    /**
     * Keys must use the same names as the map built by the constructor below, since both feed the
     * same base.
     */
    constructor(values: Map<String, Any?>) : super(values)

    /**
     * Fixes version at 5 and stores each argument under a key named after it. Nullable contract
     * fields are stored as null entries rather than being left out of the map.
     */
    constructor(requestId: Int, conId: Int,
                symbol: String?,
                secType: String?,
                lastTradeDateOrContractMonth: String?,
                strike: XBigNum?,
                right: Right?,
                multiplier: String?,
                exchange: String?,
                primaryExchange: String?,
                currency: String?,
                localSymbol: String?,
                tradingClass: String?,
                numRows: Int, isSmartDepth: Boolean, marketDepthOptions: List<DataMarketDepthOptions>
    ) : this(mapOf(
        ("version") to 5,
        ("requestId") to requestId,
        ("conId") to conId,
        ("symbol") to symbol,
        ("secType") to secType,
        ("lastTradeDateOrContractMonth") to lastTradeDateOrContractMonth,
        ("strike") to strike,
        ("right") to right,
        ("multiplier") to multiplier,
        ("exchange") to exchange,
        ("primaryExchange") to primaryExchange,
        ("currency") to currency,
        ("localSymbol") to localSymbol,
        ("tradingClass") to tradingClass,
        ("numRows") to numRows, ("isSmartDepth") to isSmartDepth,
        ("marketDepthOptions") to marketDepthOptions
    ))

    object Parser : GeneratedParser() {
        // A null field yields an empty list. Otherwise, each non-empty ";" separated entry must
        // contain "=", or indexing it[1] throws. Any text after a second "=" is dropped.
        override suspend fun readFieldMarketDepthOptions(istream: TwsInputStream): List<DataMarketDepthOptions> {
            val options = istream.readString()
            if(options != null) {
                // The filter drops the empty piece after the final ";", so "a=1;b=2;" gives two
                // entries rather than three.
                val s = options.split(";").filter { it.isNotEmpty() }
                // Each entry is split at "=", so "a=1" becomes key "a" with value "1".
                return s.map { it.split("=").let {
                    DataMarketDepthOptions(it[0], it[1])
                } }
            } else return emptyList()
        }
    }
}
