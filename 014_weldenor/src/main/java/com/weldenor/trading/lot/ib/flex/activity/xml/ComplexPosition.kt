/*
 * Holds one position record as plain text fields, with no parsing, conversion or checks of its
 * own. Every field is a nullable String, so numeric-looking values such as quantity, strike or
 * closePrice stay unparsed, and any consumer must convert them and handle null.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * As a data class, its equals, hashCode and copy cover all 34 constructor properties, so two
 * records match only when every field, nulls included, is equal. Its componentN functions follow
 * this parameter order, so reordering the parameters changes what destructuring returns.
 */
data class ComplexPosition(val accountId: String?,
                           val acctAlias: String?,
                           val assetCategory: String?,
                           val subCategory: String?,
                           val symbol: String?,
                           val description: String?,
                           val conid: String?,
                           val securityID: String?,
                           val securityIDType: String?,
                           val cusip: String?,
                           val isin: String?,
                           val listingExchange: String?,
                           val underlyingConid: String?,
                           val underlyingSymbol: String?,
                           val underlyingSecurityID: String?,
                           val underlyingListingExchange: String?,
                           val issuer: String?,
                           val multiplier: String?,
                           val strike: String?,
                           val expiry: String?,
                           val putCall: String?,
                           val principalAdjustFactor: String?,
                           val quantity: String?,
                           val closePrice: String?,
                           val value: String?,
                           val mtmPnl: String?,
                           val levelOfDetail: String?,
                           val serialNumber: String?,
                           val deliveryType: String?,
                           val commodityType: String?,
                           val fineness: String?,
                           val weight: String?,
                           val figi: String?,
                           val issuerCountryCode: String?) {
}
