/*
 * Holds one contract's profit-and-loss snapshot as an immutable value, pairing most amounts with a
 * system-currency counterpart.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract

/**
 * As a data class, two snapshots are equal when every field matches; only the two average entry
 * prices and the current price may be null.
 */
data class SymbolPnl(
  val contract: Contract,
  val realizedPnl: XBigNum,
  val realizedPnlSystemCurrency: XBigNum,
  val unrealizedPnl: XBigNum,
  val unrealizedPnlSystemCurrency: XBigNum,
  val settlement: XBigNum,
  val settlementSystemCurrency: XBigNum,
  val commission: XBigNum,
  val commissionSystemCurrency: XBigNum,
  val quantity: XBigNum,
  val avgEntryPrice: XBigNum?,
  val avgEntryPriceSystemCurrency: XBigNum?,
  val currentPriceSymbol: XBigNum?,
  val multiplier: XBigNum,
)
