/*
 * Describes a contract as a set of nullable fields plus legs, and gives every implementer copy
 * helpers that each return a new Contract with one field replaced. Calls can be chained, with each
 * step reading the values of the previous copy. getOptionDef uses such a chain to turn any
 * contract into an option definition that keeps only its symbol from the source fields.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.toTwsString
import kotlinx.datetime.LocalDate

interface IContract {
    /**
     * Every property except legs is nullable. The with helpers accept null to clear a field, and
     * getOptionDef relies on that.
     */
    val conId: Int?
    val symbol: String?
    val secType: String?
    val lastTradeDateOrContractMonth: String?
    val strike: XBigNum?
    val right: Right?
    val multiplier: String?
    val exchange: String?
    val primaryExchange: String?
    val currency: String?
    val localSymbol: String?
    val tradingClass: String?
    val description: String?
    val legs: List<Pair<Int, IContract>>

    /**
     * Each with helper passes twelve properties to Contract by position and substitutes its one
     * parameter. The argument order must therefore match the constructor of Contract: many of
     * these values are String?, so a swap would compile and silently move values between fields.
     * description and legs are not passed on. Because these are default interface methods, the
     * result is a Contract whatever type the receiver is.
     */
    fun withConId(conId: Int?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withSymbol(symbol: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withSecType(secType: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    /**
     * Takes the expiry text as given, while the LocalDate overload below converts it.
     */
    fun withLastTradeDateOrContractMonth(lastTradeDateOrContractMonth: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    /**
     * Converts the date with toTwsString. A null date clears the field rather than keeping the old
     * value.
     */
    fun withLastTradeDateOrContractMonth(lastTradeDateOrContractMonth: LocalDate?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth?.toTwsString(),
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withStrike(strike: XBigNum?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withRight(right: Right?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withMultiplier(multiplier: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withExchange(exchange: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withPrimaryExchange(primaryExchange: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withCurrency(currency: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withLocalSymbol(localSymbol: String?): IContract =
        Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    fun withTradingClass(tradingClass: String?): IContract
        = Contract(
            conId,
            symbol,
            secType,
            lastTradeDateOrContractMonth,
            strike,
            right,
            multiplier,
            exchange,
            primaryExchange,
            currency,
            localSymbol,
            tradingClass
        )

    /**
     * The String overload of withLastTradeDateOrContractMonth is chosen because expiry is String?.
     * Example: a contract with symbol ABC, exchange SMART and currency USD yields symbol ABC,
     * secType OPT, the given expiry, strike and right, and null conId, exchange and currency;
     * multiplier, primaryExchange, localSymbol and tradingClass are cleared as well. The chain
     * builds eleven Contract objects, one per call, and returns only the last.
     */
    fun getOptionDef(expiry: String?, strike: XBigNum?, right: Right?): IContract =
        withConId(null)
            .withSecType("OPT")
            .withLastTradeDateOrContractMonth(expiry)
            .withStrike(strike)
            .withRight(right)
            .withMultiplier(null)
            .withExchange(null)
            .withPrimaryExchange(null)
            .withCurrency(null)
            .withLocalSymbol(null)
            .withTradingClass(null)
}
