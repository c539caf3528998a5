/*
 * Holds one record of nullable text fields covering account, instrument, underlying, contract,
 * quantity, price, mark-to-market, aggregate and delivery details, with no behaviour beyond what a
 * Kotlin data class generates.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Every property is a nullable String, so prices, quantities, multipliers and dates stay unparsed
 * here; a caller must convert them and handle null or malformed text itself. Equality, hashCode,
 * toString and copy cover all constructor properties, so two records are equal only when every
 * field matches, nulls included.
 */
data class MTMPerformanceSummaryUnderlying(
    // Core IDs
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,

    // Categorization
    val assetCategory: String?,
    val subCategory: String?,

    // Symbol & Identifiers
    val symbol: String?,
    val description: String?,
    val conid: String?,
    val securityID: String?,
    val securityIDType: String?,
    val cusip: String?,
    val isin: String?,
    val figi: String?,
    val listingExchange: String?,

    // Underlying Info
    val underlyingConid: String?,
    val underlyingSymbol: String?,
    val underlyingSecurityID: String?,
    val underlyingListingExchange: String?,

    // Issuer & Contract Details
    val issuer: String?,
    val issuerCountryCode: String?,
    val multiplier: String?,
    val strike: String?,
    val expiry: String?,
    val putCall: String?,
    val principalAdjustFactor: String?,

    // Report Date, Quantities & Prices
    val reportDate: String?,
    val prevCloseQuantity: String?,
    val prevClosePrice: String?,
    val closeQuantity: String?,
    val closePrice: String?,

    // Mark-to-Market Performance
    val transactionMtm: String?,
    val priorOpenMtm: String?,

    // Aggregates
    val commissions: String?,
    val other: String?,
    val otherWithAccruals: String?,
    val total: String?,
    val totalWithAccruals: String?,

    // Codes & Delivery Details
    val code: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
