/*
 * Forwards each state's nullable short-put time exit Duration downstream, suspending until the
 * downstream collector finishes each emit.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewTimeExitCollector<T>(private val downstream: FlowCollector<Duration?>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as SmartEntryViewState).timeExitShortPut)
}
