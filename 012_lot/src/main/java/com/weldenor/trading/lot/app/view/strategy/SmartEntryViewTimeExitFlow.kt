/*
 * Exposes each state's short-put time exit as its own Duration flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to its short-put time exit.
class SmartEntryViewTimeExitFlow(private val source: Flow<SmartEntryViewState>) : Flow<Duration?> {

    /**
     * Every collect call starts a fresh collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<Duration?>) =
        source.collect(SmartEntryViewTimeExitCollector(collector))
}
