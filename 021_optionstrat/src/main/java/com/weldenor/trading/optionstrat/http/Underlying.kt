/*
 * Serializable underlying record; er is nullable, all other fields required.
 */
package com.weldenor.trading.optionstrat.http

import kotlinx.serialization.Serializable

@Serializable
data class Underlying(
  val symbol: String,
  val name: String,
  val mc: Int,
  val er: String?,
  val etf: Boolean
)
