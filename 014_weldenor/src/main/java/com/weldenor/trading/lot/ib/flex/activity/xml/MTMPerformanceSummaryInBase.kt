/*
 * Wraps a list of MTMPerformanceSummaryUnderlying entries in one value object.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class MTMPerformanceSummaryInBase(
    val mTMPerformanceSummariesUnderlying: List<MTMPerformanceSummaryUnderlying>
)
