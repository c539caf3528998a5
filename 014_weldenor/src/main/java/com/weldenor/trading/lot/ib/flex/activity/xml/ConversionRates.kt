/*
 * Wraps the list of ConversionRate records as one immutable value.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class ConversionRates(
    val conversionRate: List<ConversionRate>
)
