/*
 * Wraps any given list of legs unchanged under the custom path.
 */
package com.weldenor.trading.optionstrat.url

data class CustomStrategy(override val legs: List<OsLeg>)
    : Strategy() {

    override val urlPath = "custom"
}
