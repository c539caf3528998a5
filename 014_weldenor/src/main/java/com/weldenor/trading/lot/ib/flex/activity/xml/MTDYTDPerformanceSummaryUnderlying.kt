/*
 * Holds one performance-summary record as an immutable value: account, instrument identifiers,
 * contract terms such as strike and expiry, and month-to-date and year-to-date mark-to-market and
 * realized figures.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Every property is a nullable String, so numbers and dates stay unparsed and an absent value is
 * null; being a data class, it compares, hashes, prints and copies by all constructor properties.
 */
data class MTDYTDPerformanceSummaryUnderlying (
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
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
    val mtmMTD: String?,
    val mtmYTD: String?,
    val realSTMTD: String?,
    val realLTMTD: String?,
    val realizedPnlMTD: String?,
    val realSTYTD: String?,
    val realLTYTD: String?,
    val realizedPnlYTD: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
