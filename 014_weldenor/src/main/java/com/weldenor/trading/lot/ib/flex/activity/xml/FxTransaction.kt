/*
 * Holds one FxTransaction record with every field as a nullable String, so quantities, amounts and
 * dates stay unparsed text here.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Data class equality and copy cover all fifteen fields, any of which may be null.
 */
data class FxTransaction(
    val accountId: String?,
    val acctAlias: String?,
    val model: String?,
    val assetCategory: String?,
    val reportDate: String?,
    val functionalCurrency: String?,
    val fxCurrency: String?,
    val activityDescription: String?,
    val dateTime: String?,
    val quantity: String?,
    val proceeds: String?,
    val cost: String?,
    val realizedPL: String?,
    val code: String?,
    val levelOfDetail: String?,
)
