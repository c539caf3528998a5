/*
 * Groups TierInterestDetail records into one non-null list, which may be empty.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class TierInterestDetails(
    val tierInterestDetail: List<TierInterestDetail>,
)
