/*
 * Wraps the list of CorporateAction records as one immutable value.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class CorporateActions(
    val corporateActions: List<CorporateAction>
)
