/*
 * Holds one transaction-tax record as raw text. Every property is a nullable String, so amounts,
 * rates, prices and dates stay unparsed and any absent value is null. Callers must convert and
 * null-check before doing arithmetic or comparisons.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * This is a plain class rather than a data class. Equality and hashCode go by identity, and Kotlin
 * generates no copy, componentN or field-listing toString for it.
 */
class TransactionTax(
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
    val date: String?,
    val reportDate: String?,
    val settleDate: String?,
    val taxDescription: String?,
    val quantity: String?,
    val taxAmount: String?,
    val orderId: String?,
    val tradeId: String?,
    val tradePrice: String?,
    val source: String?,
    val code: String?,
    val levelOfDetail: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
