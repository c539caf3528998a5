/*
 * Holds one aggregated market-data snapshot keyed by tick type and offers typed accessors that
 * look up a tick and read the matching field. Each accessor casts the stored tick to the subtype
 * expected for that tick type, and returns null when no tick is stored under that key.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand.TickGeneric
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand.TickOptionComputation
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand.TickPrice
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand.TickSize
import com.weldenor.trading.ib.tws.api.type.Halted
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType

data class MarketDataAggregated(
  val ticks: Map<TickType, MktDataSnapshotCommand.Tick>,
  val marketDataType: MarketDataType,
  val minTick: XBigNum?,
  val bboExchange: String?,
  val snapshotPermissions: Int
) {
  private fun getPrice(tickType: TickType): XBigNum? {
    // The nullable cast gives null for a missing key, but a tick of another subtype stored under
    // this key throws ClassCastException.
    val tick = ticks[tickType] as TickPrice?
    return tick?.price
  }
  val halted: Halted? get() {
    // When no HALTED tick is present, null is passed on to fromGenericTick.
    val tick = ticks[TickType.HALTED] as TickGeneric?
    return Halted.fromGenericTick(tick)
  }
  val open: XBigNum? get() = getPrice(TickType.OPEN)
  val close: XBigNum? get() = getPrice(TickType.CLOSE)
  val mark: XBigNum? get() = getPrice(TickType.MARK_PRICE)
  /**
   * Implied volatility is read from a generic tick's value, not from an option computation tick.
   */
  val optionImpliedVolatility: XBigNum? get() {
    val tick = (ticks[TickType.OPTION_IMPLIED_VOL] as TickGeneric?)
    return tick?.value
  }
  val bid: XBigNum? get() = getPrice(TickType.BID)
  val ask: XBigNum? get() = getPrice(TickType.ASK)
  val last: XBigNum? get() = getPrice(TickType.LAST)
  val volume: XBigNum? get() {
    val tick = ticks[TickType.VOLUME] as TickSize?
    return tick?.value
  }
  val modelOptionComputationDelta: XBigNum? get() {
    val tick = ticks[TickType.MODEL_OPTION] as TickOptionComputation?
    return tick?.delta
  }
  val futuresOpenInterest: XBigNum? get() {
    val tick = ticks[TickType.FUTURES_OPEN_INTEREST] as TickSize?
    return tick?.value
  }
}
