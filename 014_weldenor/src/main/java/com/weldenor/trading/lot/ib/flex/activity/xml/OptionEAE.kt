/*
 * Holds one option event row as an immutable record, with account, instrument, underlying, option
 * terms and money fields gathered in a single constructor.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

/**
 * Only conid, date, proceeds and mtmPnl are non-null, so a row must supply these to be built.
 * Amounts use XBigNum, but fxRateToBase, principalAdjustFactor, commisionsAndTax and expiry stay
 * raw strings. Being a data class, equality and copy() cover every field listed.
 */
data class OptionEAE(
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val currency: String?,
    val fxRateToBase: String?,
    val assetCategory: String?,
    val subCategory: String?,
    val symbol: String?,
    val description: String?,
    val conid: Int,
    val securityID: String?,
    val securityIDType: String?,
    val cusip: String?,
    val isin: String?,
    val figi: String?,
    val listingExchange: String?,
    val underlyingConid: Int?,
    val underlyingSymbol: String?,
    val underlyingSecurityID: String?,
    val underlyingListingExchange: String?,
    val issuer: String?,
    val issuerCountryCode: String?,
    val multiplier: XBigNum?,
    val strike: XBigNum?,
    val expiry: String?,
    val putCall: String?,
    val principalAdjustFactor: String?,
    val date: LocalDate,
    val transactionType: String?,
    val quantity: XBigNum?,
    val tradePrice: XBigNum?,
    val markPrice: XBigNum?,
    val proceeds: XBigNum,
    val commisionsAndTax: String?,
    val costBasis: XBigNum?,
    val realizedPnl: XBigNum?,
    val fxPnl: XBigNum?,
    val mtmPnl: XBigNum,
    val tradeID: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: XBigNum?,
    val weight: XBigNum?,
)
