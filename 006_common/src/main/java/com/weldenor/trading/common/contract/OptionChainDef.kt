package com.weldenor.trading.common.contract

import kotlinx.datetime.LocalDate

/**
 * Konkrete Option-Chain-Kennung.
 *
 * Ein (Underlying, TradingClass, Expiration)-Tripel identifiziert **eine**
 * Option-Chain konkret.
 */
data class OptionChainDef(
  val underlying: Underlying,
  val tradingClass: String,
  val expiration: LocalDate,
)
