/*
 * Holds one lot record as nullable strings, with cost, closePrice, value and unrealizedPL left
 * unparsed.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * Generated equality compares raw text, so a quantity of "1.0" and one of "1" make two lots
 * unequal.
 */
data class FxLot(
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
  val levelOfDetail: String?
)
