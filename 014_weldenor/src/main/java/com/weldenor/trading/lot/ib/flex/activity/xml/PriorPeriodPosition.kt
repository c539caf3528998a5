package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * PriorPeriodPosition
 * @param accountId Account ID
 * @param acctAlias Account Alias
 * @param model Account Model
 * @param currency Currency
 * @param fxRateToBase FX Rate To Base
 * @param assetCategory Asset Category
 * @param subCategory Sub Category
 * @param symbol Symbol
 * @param description Description
 * @param conid Contract ID
 * @param securityID Security ID
 * @param securityIDType Security ID Type
 * @param cusip CUSIP
 * @param isin ISIN
 * @param figi FIGI
 * @param listingExchange Listing Exchange
 * @param underlyingConid Underlying Contract ID
 * @param underlyingSymbol Underlying Symbol
 * @param underlyingSecurityID Underlying Security ID
 * @param underlyingListingExchange Underlying Listing Exchange
 * @param issuer Issuer
 * @param issuerCountryCode Issuer Country Code
 * @param multiplier Multiplier
 * @param strike Strike Price
 * @param expiry Expiry Date
 * @param putCall Put / Call
 * @param principalAdjustFactor Principal Adjust Factor
 * @param date Date
 * @param price Price
 * @param priorMtmPnl PriorMtmPnl
 * @param serialNumber Serial Number
 * @param deliveryType Delivery Type
 * @param commodityType Commodity Type
 * @param fineness Fineness
 * @param weight Weight
 */
data class PriorPeriodPosition(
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
    val price: String?,
    val priorMtmPnl: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?,
)
