/*
 * Holds one sales-tax record as a single immutable value made only of nullable strings, putting
 * account, instrument, underlying, tax and physical-delivery details side by side. No field is
 * converted or checked, so amounts, rates, dates and identifiers stay as raw text that callers
 * must parse themselves.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Each of the 43 properties has no default, so every constructor call must pass all of them, using
 * null where a value is absent. Because this is a data class, equality and hashing compare all
 * fields together.
 */
data class SalesTax(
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
        val country: String?,
        val taxType: String?,
        val payer: String?,
        val taxableDescription: String?,
        val taxableAmount: String?,
        val taxRate: String?,
        val salesTax: String?,
        val taxableTransactionID: String?,
        val transactionID: String?,
        val code: String?,
        val serialNumber: String?,
        val deliveryType: String?,
        val commodityType: String?,
        val fineness: String?,
        val weight: String?
)
