/*
 * Builds the rejection text for a signal outside the startTime–endTime window labelled NY.
 */
package com.weldenor.trading.lot.business.strategy

import kotlinx.datetime.LocalTime

private class OutsideWindowMessage(
    private val startTime: LocalTime,
    private val endTime: LocalTime,
) {
    operator fun invoke() = "MMS: Signal verworfen — außerhalb Fenster $startTime-$endTime NY"
}
