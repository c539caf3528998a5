package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Represents an open dividend accrual entry of an activity flex statement.
 *
 * @property accountId Account ID
 * @property acctAlias Account alias
 * @property model Model
 */
data class OpenDividendAccrual(
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val currency: String?,
    val fxRateToBase: String?,
    val assetCategory: String?,
    val subCategory: String?,
    val symbol: String?,
    val description: String?,
    val conid: String?,
    val securityID: String?,
    val securityIDType: String?,
    val cusip: String?,
    val isin: String?,
    val figi: String?,
    val listingExchange: String?,
    val underlyingConid: String?,
    val underlyingSymbol: String?,
    val underlyingSecurityID: String?,
    val underlyingListingExchange: String?,
    val issuer: String?,
    val issuerCountryCode: String?,
    val multiplier: String?,
    val strike: String?,
    val expiry: String?,
    val putCall: String?,
    val principalAdjustFactor: String?,
    val reportDate: String?,
    val exDate: String?,
    val payDate: String?,
    val quantity: String?,
    val tax: String?,
    val fee: String?,
    val grossRate: String?,
    val grossAmount: String?,
    val netAmount: String?,
    val code: String?,
    val fromAcct: String?,
    val toAcct: String?,
    val actionID: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?,
)
