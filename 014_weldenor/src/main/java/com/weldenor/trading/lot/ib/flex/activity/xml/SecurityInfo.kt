/*
 * Holds one security's descriptive attributes as an immutable value. Being a data class, it gets
 * equality, hashCode, toString and copy from all its constructor properties.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right

import kotlinx.datetime.LocalDate

/**
 * Only assetCategory and conid are non-nullable, so every other attribute may be absent.
 * Multiplier and strike are XBigNum values, expiry is a LocalDate and putCall is a Right, while
 * maturity, issueDate and the remaining attributes stay plain strings.
 */
data class SecurityInfo(
    val currency: String?,
    val assetCategory: String,
    val subCategory: String?,
    val symbol: String?,
    val description: String?,
    val conid: Int,
    val securityID: String?,
    val securityIDType: String?,
    val cusip: String?,
    val isin: String?,
    val figi: String?,
    val listingExchange: String?,
    val underlyingConid: Int?,
    val underlyingSymbol: String?,
    val underlyingSecurityID: String?,
    val underlyingListingExchange: String?,
    val issuer: String?,
    val issuerCountryCode: String?,
    val multiplier: XBigNum?,
    val strike: XBigNum?,
    val expiry: LocalDate?,
    val putCall: Right?,
    val principalAdjustFactor: String?,
    val maturity: String?,
    val issueDate: String?,
    val underlyingCategory: String?,
    val settlementPolicyMethod: String?,
    val code: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
