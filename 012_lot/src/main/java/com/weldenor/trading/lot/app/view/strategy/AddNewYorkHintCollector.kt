/*
 * Turns each optional LocalTime into a New York time hint, or an empty string when there is none.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class AddNewYorkHintCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<LocalTime?> {
    override suspend fun emit(value: LocalTime?) {
        // If toNewYork yields 9:05, the hint is "09:05 NY"; a null from it also gives "".
        val nyHint = value
            ?.toNewYork()
            ?.let { ny ->
                "%02d:%02d NY".format(ny.hour, ny.minute)
            } ?: ""
        downstream.emit(nyHint)
    }
}
