/*
 * Holds one open-position record as an immutable value whose fields are all nullable, so a record
 * with any attribute absent can still be built.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

/**
 * Only conid, reportDate and markPrice have typed values (Int, LocalDate and XBigNum); every other
 * field stays a raw String, so callers must convert numbers such as position or strike themselves.
 * As a data class, equality, hashing and copy use all fields, so two records that differ in any
 * field are never equal.
 */
data class OpenPosition (
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val currency: String?,
    val fxRateToBase: String?,
    val assetCategory: String?,
    val subCategory: String?,
    val symbol: String?,
    val description: String?,
    val conid: Int?,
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
    val reportDate: LocalDate?,
    val position: String?,
    val markPrice: XBigNum?,
    val positionValue: String?,
    val openPrice: String?,
    val costBasisPrice: String?,
    val costBasisMoney: String?,
    val percentOfNAV: String?,
    val fifoPnlUnrealized: String?,
    val side: String?,
    val levelOfDetail: String?,
    val openDateTime: String?,
    val holdingPeriodDateTime: String?,
    val vestingDate: String?,
    val code: String?,
    val originatingOrderID: String?,
    val originatingTransactionID: String?,
    val accruedInt: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
