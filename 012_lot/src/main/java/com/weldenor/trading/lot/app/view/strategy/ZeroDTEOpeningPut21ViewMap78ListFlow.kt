/*
 * Presents an untyped upstream flow as a flow of preview part lists.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21ViewMap78ListFlow(private val `$this_unsafeTransform`: Flow<*>) : Flow<List<ZeroDTEOpeningPut21State.PreviewPart>>{
    /**
     * Each collect call wraps the caller's collector in a new
     * ZeroDTEOpeningPut21ViewMap78ListCollector, so no state is shared between collections.
     */
    override suspend fun collect(collector: FlowCollector<List<ZeroDTEOpeningPut21State.PreviewPart>>) = `$this_unsafeTransform`.collect(ZeroDTEOpeningPut21ViewMap78ListCollector(collector))
}
