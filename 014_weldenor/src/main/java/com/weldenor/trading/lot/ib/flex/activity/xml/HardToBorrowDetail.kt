/*
 * Holds one hard-to-borrow detail as plain text fields and has no logic of its own. Every value,
 * including numeric-looking ones such as quantity, price and borrowFeeRate, stays a nullable
 * String, so callers must null-check and parse them.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * As a data class, equals, hashCode and copy use every field, so two details match only when all
 * values, nulls included, are equal. No parameter has a default, so each one must be passed when
 * constructing.
 */
data class HardToBorrowDetail(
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
    val valueDate: String?,
    val quantity: String?,
    val price: String?,
    val value: String?,
    val borrowFeeRate: String?,
    val borrowFee: String?,
    val code: String?,
    val fromAcct: String?,
    val toAcct: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
