/*
 * Holds the list of unbundled commission detail entries as one value.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class UnbundledCommissionDetails(
    val UnbundledCommissionDetails: List<UnbundledCommissionDetail>,
)
