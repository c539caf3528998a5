/*
 * Decodes and re-encodes message 7 of the TWS wire protocol, which reports one contract position
 * in an account along with its market value and profit figures. The Parser reads the fields in a
 * fixed order and builds the response. writeParameter writes them back in the same order, with the
 * same version checks, so any change to one must be matched in the other. The message version read
 * first decides which fields are present. For example, a version 5 message has no conId,
 * multiplier, primaryExchange or tradingClass. TwsCommunicationState supplies the API version for
 * one special case at the tail.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Fields that a lower version does not carry stay null. The exception is the three cost figures,
 * which the parser sets to zero below version 3.
 */
class PortfolioValueResponse(
    val version: Int,
    var conId: Int?,
    var symbol: String,
    var secType: String,
    var lastTradeDateOrContractMonth: String?,
    var strike: XBigNum?,
    var right: String?,
    var multiplier: String?,
    var primaryExchange: String?,
    var currency: String,
    var localSymbol: String?,
    var tradingClass: String?,
    var position: XBigNum,
    var marketPrice: XBigNum?,
    var marketValue: XBigNum?,
    var averageCost: XBigNum?,
    var unrealizedPNL: XBigNum,
    var realizedPNL: XBigNum,
    var accountName: String?,
) : TwsResponse {

    /**
     * Delegates to the Parser so that encoding and decoding always use the same id.
     */
    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {

        ostream.writeInt(version)
        if (version >= 6) {
            ostream.writeInt(conId)
        }
        ostream.writeStringNotNull(symbol)
        ostream.writeStringNotNull(secType)
        ostream.writeString(lastTradeDateOrContractMonth)
        ostream.writeDecimal(strike)
        ostream.writeString(right)
        // primaryExchange is written here only from version 7. The tail case needs version exactly
        // 6, so the field is never written twice.
        if (version >= 7) {
            ostream.writeString(multiplier)
            ostream.writeString(primaryExchange)
        }
        ostream.writeStringNotNull(currency)
        if (version >= 2) {
            ostream.writeString(localSymbol)
        }
        if (version >= 8) {
            ostream.writeString(tradingClass)
        }
        ostream.writeDecimal(position)
        ostream.writeDecimal(marketPrice)
        ostream.writeDecimal(marketValue)
        // Below version 3 the zeros the parser supplied are not written, so the bytes match what
        // was read.
        if (version >= 3) {
            ostream.writeDecimal(averageCost)
            ostream.writeDecimal(unrealizedPNL)
            ostream.writeDecimal(realizedPNL)
        }
        if (version >= 4) {
            ostream.writeString(accountName)
        }
        // version 6 on API 39 carries the primary exchange at the end
        if (version == 6 && state.apiVersion == 39) {
            ostream.writeString(primaryExchange)
        }
    }

    /**
     * String fields pass through toSourceCode, while numbers, conId and right are printed as they
     * are.
     */
    override fun toString(): String = buildString {
        append("portfolioValue(")
        append("version = $version, ")
        append("conId = $conId, ")
        append("symbol = ${toSourceCode(symbol)}, ")
        append("secType = ${toSourceCode(secType)}, ")
        append("lastTradeDateOrContractMonth = ${toSourceCode(lastTradeDateOrContractMonth)}, ")
        append("strike = ${strike}, ")
        append("right = ${right}, ")
        append("multiplier = ${toSourceCode(multiplier)}, ")
        append("primaryExchange = ${toSourceCode(primaryExchange)}, ")
        append("currency = ${toSourceCode(currency)}, ")
        append("localSymbol = ${toSourceCode(localSymbol)}, ")
        append("tradingClass = ${toSourceCode(tradingClass)}, ")
        append("position = ${position}, ")
        append("marketPrice = ${marketPrice}, ")
        append("marketValue = ${marketValue}, ")
        append("averageCost = ${averageCost}, ")
        append("unrealizedPNL = ${unrealizedPNL}, ")
        append("realizedPNL = ${realizedPNL}, ")
        append("accountName = ${toSourceCode(accountName)}")
        append(")")
    }

    object Parser : TwsResponse.Parser {
        override val messageId: Int = 7

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): PortfolioValueResponse {

            // The version is read first because every optional read below depends on it. For
            // example, version 7 reads multiplier and primaryExch but skips tradingClass, which
            // needs version 8.
            val version = istream.readIntNotNull()
            val conId = if (version >= 6) istream.readIntNotNull() else null
            val symbol = istream.readStringNotNull()
            val secType = istream.readStringNotNull()
            val lastTradeDateOrContractMonth = istream.readString()
            val strike = istream.readDecimalNotNull()
            val right = istream.readStringNotNull()
            val multiplier = if (version >= 7) istream.readString() else null
            // This is a var because the API 39 tail may replace it.
            var primaryExch = if (version >= 7) istream.readString() else null
            val currency = istream.readStringNotNull()
            val contractLocalSymbol = if (version >= 2) istream.readString() else null
            val contractTradingClass = if (version >= 8) istream.readString() else null
            val position = istream.readDecimalNotNull()
            val marketPrice = istream.readDecimal()
            val marketValue = istream.readDecimal()

            // Below version 3 the stream holds none of these fields, so no bytes are read and all
            // three are zero. From version 3, averageCost alone may be null.
            val (averageCost, unrealizedPNL, realizedPNL) = when {
                version < 3 -> Triple(XBigNum.ZERO, XBigNum.ZERO, XBigNum.ZERO)
                else -> Triple(
                    istream.readDecimal(),
                    istream.readDecimalNotNull(),
                    istream.readDecimalNotNull()
                )
            }

            // Required from version 4 on and null before it.
            val accountName = if (version >= 4) istream.readStringNotNull() else null

            // version 6 on API 39 carries the primary exchange at the end
            if ((version == 6) && (state.apiVersion!! == 39)) {
                primaryExch = istream.readStringNotNull()
            }

            // Named arguments map the local names onto the properties, for example
            // contractLocalSymbol onto localSymbol and primaryExch onto primaryExchange.
            return PortfolioValueResponse(
                version = version,
                conId = conId,
                symbol = symbol,
                secType = secType,
                lastTradeDateOrContractMonth = lastTradeDateOrContractMonth,
                strike = strike,
                right = right,
                multiplier = multiplier,
                primaryExchange = primaryExch,
                currency = currency,
                localSymbol = contractLocalSymbol,
                tradingClass = contractTradingClass,
                position = position,
                marketPrice = marketPrice,
                marketValue = marketValue,
                averageCost = averageCost,
                unrealizedPNL = unrealizedPNL,
                realizedPNL = realizedPNL,
                accountName = accountName,
            )

        }
    }
}
