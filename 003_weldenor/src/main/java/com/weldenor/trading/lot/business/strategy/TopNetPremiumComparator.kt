/*
 * Defines a comparator that ranks entries by net premium, largest first.
 */
package com.weldenor.trading.lot.business.strategy

import com.l4am.trading.unusualwhales.model.market.TopNetImpactEntry

/**
 * Sorts entries by [TopNetImpactEntry.netPremium], highest first.
 */
class TopNetPremiumComparator : Comparator<TopNetImpactEntry> {
    /**
     * Comparing b against a reverses the natural order, so bigger premiums sort first.
     */
    override fun compare(a: TopNetImpactEntry, b: TopNetImpactEntry) =
        b.netPremium compareTo a.netPremium
}
