/*
 * Private, so it is usable only inside this file; equal strikes compare as zero.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

// Orders options by ascending strike

private class AnalyzeCandidateStrikeComparator1 : Comparator<Option> {
    override fun compare(a: Option, b: Option): Int {
        return compareValues(a.strike, b.strike)
    }
}
