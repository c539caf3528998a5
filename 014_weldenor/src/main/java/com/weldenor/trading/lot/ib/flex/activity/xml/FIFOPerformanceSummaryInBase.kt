/*
 * Wraps the list of FIFOPerformanceSummaryUnderlying records as one immutable value.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FIFOPerformanceSummaryInBase(
    val fIFOPerformanceSummariesUnderlying: List<FIFOPerformanceSummaryUnderlying>
)
