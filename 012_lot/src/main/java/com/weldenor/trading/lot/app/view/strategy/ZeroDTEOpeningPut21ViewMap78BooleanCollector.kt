/*
 * Reduces each upstream state to whether its order preview holds any parts.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21ViewMap78BooleanCollector(private val `$downstream`: FlowCollector<Boolean>) : FlowCollector<Any?>{
    override suspend fun emit(value: Any?) {
        // Upstream must emit only ZeroDTEOpeningPut21State values; anything else fails this cast.
        val state = value as ZeroDTEOpeningPut21State
        // An empty preview list gives false; a list with one part gives true.
        var hasOrderPreview: Boolean = !state.orderPreview.isEmpty()
        `$downstream`.emit(hasOrderPreview)
    }
}
