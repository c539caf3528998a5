/*
 * Holds one activity record as a plain value object, with every attribute kept as a nullable
 * String and no parsing or validation here. Numeric-looking values such as quantity, fxRateToBase,
 * strike or markCurrentPrice stay as text, so any caller doing arithmetic must convert them and
 * handle null or malformed input itself.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Because this is a data class, equals, hashCode, copy and toString use all constructor fields.
 * Two records match only when every field is equal, null included.
 */
data class SLBActivity(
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
    val slbTransactionId: String?,
    val activityDescription: String?,
    val type: String?,
    val exchange: String?,
    val quantity: String?,
    val collateralAmount: String?,
    val markQuantity: String?,
    val markPriorPrice: String?,
    val markCurrentPrice: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?,
)
