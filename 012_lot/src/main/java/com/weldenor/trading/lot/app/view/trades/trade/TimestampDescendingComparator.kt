/*
 * Orders executions newest first by swapping the arguments; equal timestamps compare as zero.
 */
package com.weldenor.trading.lot.app.view.trades.trade

import com.weldenor.trading.lot.business.entity.ExecutionDB

class TimestampDescendingComparator : Comparator<ExecutionDB> {
    override fun compare(a: ExecutionDB, b: ExecutionDB): Int = compareValues(b.timestamp, a.timestamp)
}
