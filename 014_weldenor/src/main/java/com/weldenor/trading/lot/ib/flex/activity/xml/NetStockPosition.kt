/*
 * Holds one net stock position record as strings, each of them nullable, so counts such as
 * sharesAtIb, sharesBorrowed, sharesLent and netShares stay unparsed and any numeric conversion is
 * left to the reader of the record.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * No parameter has a default, so every one of the 36 values must be passed; as a data class,
 * equality and copy cover all of them.
 */
data class NetStockPosition(
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val currency: String?,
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
    val sharesAtIb: String?,
    val sharesBorrowed: String?,
    val sharesLent: String?,
    val netShares: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?,

    )
