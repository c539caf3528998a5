/*
 * Represents a position message (id 61) as an immutable value that can be written to and parsed
 * from the TWS stream. The nested Parser reads fields in a fixed wire order. Whether tradingClass
 * and avgCost are present depends on the message's own version, and how position is encoded
 * depends on the negotiated server API version. writeParameter emits the fields in the same
 * sequence, and toString renders them for logging, with strings quoted via toSourceCode.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.fromTwsApi
import com.weldenor.trading.ib.tws.api.type.toTwsApi

class PositionResponse(
    val version: Int,
    val account: String,

    val conId: Int,
    val symbol: String?,
    val secType: String?,
    val lastTradeDateOrContractMonth: String?,
    val strike: XBigNum?,
    val right: Right?,
    val multiplier: Int?,
    val exchange: String?,
    val currency: String?,
    val localSymbol: String?,
    val tradingClass: String?,

    val position: XBigNum,
    val avgCost: XBigNum?
) : TwsResponse {
    /**
     * Delegates to Parser so the message id is defined in one place.
     */
    override val messageId: Int get() = Parser.messageId

    /**
     * Writes every field in the parser's order, but unlike parsing, tradingClass and avgCost
     * always take a slot. tradingClass is sent as null when version is below 2, and position is
     * always written as a decimal.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeStringNotNull(account)
        ostream.writeInt(conId)
        ostream.writeString(symbol)
        ostream.writeString(secType)
        ostream.writeString(lastTradeDateOrContractMonth)
        ostream.writeDecimal(strike)
        // Converts back to the wire form with toTwsApi, the counterpart of the parser's
        // Right.fromTwsApi.
        ostream.writeString(right?.toTwsApi())
        ostream.writeInt(multiplier)
        ostream.writeString(exchange)
        ostream.writeString(currency)
        ostream.writeString(localSymbol)
        ostream.writeString(if (version >= 2) tradingClass else null)
        ostream.writeDecimal(position)
        ostream.writeDecimal(avgCost)
    }

    override fun toString() = buildString {
        append("position(")
        append("version = $version, ")
        append("account = ${account.toSourceCode()}, ")
        append("conId = $conId, ")
        append("symbol = ${symbol.toSourceCode()}, ")
        append("secType = ${secType.toSourceCode()}, ")
        append("lastTradeDateOrContractMonth = ${lastTradeDateOrContractMonth.toSourceCode()}, ")
        append("strike = $strike, ")
        append("right = $right, ")
        append("multiplier = $multiplier, ")
        append("exchange = ${exchange.toSourceCode()}, ")
        append("currency = ${currency.toSourceCode()}, ")
        append("localSymbol = ${localSymbol.toSourceCode()}, ")
        append("tradingClass = ${tradingClass.toSourceCode()}, ")

        append("position = $position, ")
        append("avgCost = $avgCost")
        append(")")
    }

    object Parser : TwsResponse.Parser {
        override val messageId get() = 61

        /**
         * Each read consumes the next field, so dropping or reordering a read shifts every later
         * field into the wrong property.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): PositionResponse {
            val version = istream.readIntNotNull()
            val account: String = istream.readStringNotNull()

            val conId = istream.readIntNotNull()
            val symbol = istream.readString()
            val secType = istream.readString()
            val lastTradeDateOrContractMonth = istream.readString()
            val strike = istream.readDecimal()
            val right = Right.fromTwsApi(istream.readString())
            val multiplier = istream.readInt()
            val exchange = istream.readString()
            val currency = istream.readString()
            val localSymbol = istream.readString()
            // A version 1 message carries no trading-class field, so nothing is read and the value
            // stays null.
            val tradingClass = if (version < 2) null else istream.readString()

            // older servers send the position as a whole number
            val position: XBigNum
            // The !! throws if apiVersion is still null, so this must run only after the version
            // has been negotiated. For example, a server below MIN_SERVER_VER_FRACTIONAL_POSITIONS
            // that sends 100 yields 100 converted with toXBigNum.
            if (state.apiVersion!! < TwsApiVersion.MIN_SERVER_VER_FRACTIONAL_POSITIONS) {
                position = istream.readIntNotNull().toXBigNum()
            } else {
                position = istream.readDecimalNotNull()
            }
            // Below version 3 avgCost is not on the wire and defaults to ZERO rather than null.
            // From version 3 on, an empty field read by readDecimal is kept as returned.
            val avgCost = if (version < 3) {
                XBigNum.ZERO
            } else {
                istream.readDecimal()
            }

            return PositionResponse(
                version ,
                account,
                conId,
                symbol,
                secType,
                lastTradeDateOrContractMonth,
                strike,
                right ,
                multiplier ,
                exchange ,
                currency,
                localSymbol ,
                tradingClass ,
                position ,
                avgCost ,
            )
        }
    }
}
