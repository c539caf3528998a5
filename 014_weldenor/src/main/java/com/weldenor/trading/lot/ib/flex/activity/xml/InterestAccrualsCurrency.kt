/*
 * Holds interest accrual figures for one account, currency and date range, with every field as
 * nullable text.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Balances and amounts stay unparsed strings.
 */
data class InterestAccrualsCurrency(
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val currency: String?,
    val fromDate: String?,
    val toDate: String?,
    val startingAccrualBalance: String?,
    val interestAccrued: String?,
    val accrualReversal: String?,
    val fxTranslation: String?,
    val endingAccrualBalance: String?
)
