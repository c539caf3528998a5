/*
 * Holds one set of position value figures for an account, currency and asset category, from a
 * prior period value to an end of period value.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Each figure stays a nullable String, so numbers are never parsed here and absent values remain
 * null.
 */
data class ChangeInPositionValue(
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val currency: String?,
    val assetCategory: String?,
    val priorPeriodValue: String?,
    val transactions: String?,
    val mtmPriorPeriodPositions: String?,
    val mtmTransactions: String?,
    val corporateActions: String?,
    val other: String?,
    val accountTransfers: String?,
    val linkingAdjustments: String?,
    val fxTranslationPnl: String?,
    val futurePriceAdjustments: String?,
    val settledCash: String?,
    val endOfPeriodValue: String?,
)
