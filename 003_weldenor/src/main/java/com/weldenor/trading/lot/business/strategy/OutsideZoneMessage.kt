/*
 * Builds the rejection text for a close outside the zone; a null close prints as "null".
 */
package com.weldenor.trading.lot.business.strategy

private class OutsideZoneMessage(
    private val close: Double?,
    private val zoneRange: ClosedFloatingPointRange<Double>,
) {
    operator fun invoke() = "MMS: Signal verworfen — SPX ${close} außerhalb Zone $zoneRange"
}
