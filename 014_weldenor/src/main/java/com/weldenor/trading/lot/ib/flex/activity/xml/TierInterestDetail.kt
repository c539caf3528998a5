/*
 * Holds one tier-interest record as 23 nullable strings, so amounts, rates and dates stay unparsed
 * text and any of them may be absent.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * As a data class, equality and hashing compare every field, so two records are equal only when
 * all strings match, nulls included.
 */
data class TierInterestDetail(
    val accountId: String?,

    val acctAlias: String?,

    val model: String?,

    val currency: String?,

    val fxRateToBase: String?,

    val interestType: String?,

    val valueDate: String?,

    val tierBreak: String?,

    val balanceThreshold: String?,

    val securitiesPrincipal: String?,

    val commoditiesPrincipal: String?,

    val ibuklPrincipal: String?,

    val totalPrincipal: String?,

    val rate: String?,

    val securitiesInterest: String?,

    val commoditiesInterest: String?,

    val ibuklInterest: String?,

    val totalInterest: String?,

    val code: String?,

    val fromAcct: String?,

    val toAcct: String?,

    val marginBalance: String?,

    val reportDate: String?,
)
