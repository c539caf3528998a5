/*
 * Passes the order preview list of each upstream state downstream, emitting empty lists as well.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21ViewMap78ListCollector(private val `$downstream`: FlowCollector<List<ZeroDTEOpeningPut21State.PreviewPart>>) : FlowCollector<Any?>{
    override suspend fun emit(value: Any?) {
        // Any upstream value that is not a ZeroDTEOpeningPut21State fails this cast and ends
        // collection.
        val state = value as ZeroDTEOpeningPut21State
        var orderPreview: List<ZeroDTEOpeningPut21State.PreviewPart> = state.orderPreview
        `$downstream`.emit(orderPreview)
    }
}
