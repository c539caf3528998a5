/*
 * Internal, so it is visible across the module; equal strikes compare as zero.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

// Orders options by ascending strike

internal class AnalyzeCandidateStrikeComparator2 : Comparator<Option> {
    override fun compare(a: Option, b: Option): Int {
        return compareValues(a.strike, b.strike)
    }
}
