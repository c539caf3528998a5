package com.weldenor.trading.lot.ib.flex.activity.xml

/**
 * description: 盈亏汇总<br>
 */
data class MTDYTDPerformanceSummary(
    val mTDYTDPerformanceSummariesUnderlying: List<MTDYTDPerformanceSummaryUnderlying>
)
