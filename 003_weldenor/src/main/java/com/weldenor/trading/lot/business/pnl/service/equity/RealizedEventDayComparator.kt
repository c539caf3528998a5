/*
 * Provides an ascending day ordering for EquityCurveEngine.RealizedEvent values.
 */
package com.weldenor.trading.lot.business.pnl.service.equity

// Orders realized events by their day.
internal class RealizedEventDayComparator : Comparator<EquityCurveEngine.RealizedEvent> {
    /**
     * Earlier days sort first, and events on the same day compare as zero.
     */
    override fun compare(a: EquityCurveEngine.RealizedEvent, b: EquityCurveEngine.RealizedEvent): Int =
        compareValues(a.day, b.day)
}
