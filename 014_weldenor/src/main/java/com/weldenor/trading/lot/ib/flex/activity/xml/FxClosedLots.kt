/*
 * Wraps a non-null list of FxClosedLot records; the list itself may be empty.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FxClosedLots(
  val fxClosedLots: List<FxClosedLot>
)
