/*
 * Holds one record of identifiers for an instrument and its underlying, plus its realized and
 * unrealized profit-and-loss amounts, with every value kept as optional raw text and no conversion
 * or checks.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * No parameter has a default, so each construction must supply every value, null included. Amounts
 * such as totalFifoPnl stay unparsed text, so callers must convert them and handle null or
 * malformed input. Generated equality compares the text, so a record with "1.0" differs from one
 * with "1.00".
 */
data class FIFOPerformanceSummaryUnderlying(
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
    val reportDate: String?,
    val costAdj: String?,
    val realizedSTProfit: String?,
    val realizedSTLoss: String?,
    val realizedLTProfit: String?,
    val realizedLTLoss: String?,
    val totalRealizedPnl: String?,
    val unrealizedProfit: String?,
    val unrealizedLoss: String?,
    val unrealizedSTProfit: String?,
    val unrealizedSTLoss: String?,
    val unrealizedLTProfit: String?,
    val unrealizedLTLoss: String?,
    val totalUnrealizedPnl: String?,
    val totalFifoPnl: String?,
    val transferredPnl: String?,
    val code: String?,
    val serialNumber: String?,
    val deliveryType: String?,
    val commodityType: String?,
    val fineness: String?,
    val weight: String?
)
