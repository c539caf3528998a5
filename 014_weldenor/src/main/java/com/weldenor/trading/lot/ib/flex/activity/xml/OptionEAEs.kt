/*
 * Wraps a list of OptionEAE records in one immutable value, compared by its list contents.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class OptionEAEs(
    val optionEAEs: List<OptionEAE>,
)
