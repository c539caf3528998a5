/*
 * Exposes an untyped upstream flow as a Flow<Boolean>: each collection goes through a
 * ZeroDTEOpeningPut21ViewMap77Collector wrapped around the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21ViewMap77Flow(private val `$this_unsafeTransform`: Flow<*>) : Flow<Boolean>{
    override suspend fun collect(collector: FlowCollector<Boolean>) = `$this_unsafeTransform`.collect(ZeroDTEOpeningPut21ViewMap77Collector(collector))
}
