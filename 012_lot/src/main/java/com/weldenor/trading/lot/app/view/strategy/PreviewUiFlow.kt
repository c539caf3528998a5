/*
 * Adapts an untyped upstream flow into a flow of PreviewUi by wrapping each incoming collector in
 * PreviewUiCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreviewUiFlow(private val upstream: Flow<*>) : Flow<PreviewUi> {
   override suspend fun collect(collector: FlowCollector<PreviewUi>) =
       upstream.collect(PreviewUiCollector(collector))
}
