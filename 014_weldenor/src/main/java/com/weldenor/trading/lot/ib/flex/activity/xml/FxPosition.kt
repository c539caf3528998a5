/*
 * Carries one position record in which every field is a nullable String, so absent values stay
 * null and callers must parse quantities, prices, amounts and dates themselves.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FxPosition(

    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val assetCategory: String?,
    val reportDate: String?,
    val functionalCurrency: String?,
    val fxCurrency: String?,
    val quantity: String?,
    val costPrice: String?,
    val costBasis: String?,
    val closePrice: String?,
    val value: String?,
    val unrealizedPL: String?,
    val code: String?,
    val lotDescription: String?,
    val lotOpenDateTime: String?,
    val levelOfDetail: String?,
)
