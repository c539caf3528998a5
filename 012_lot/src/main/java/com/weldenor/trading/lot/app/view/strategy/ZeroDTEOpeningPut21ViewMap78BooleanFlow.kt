/*
 * Turns an untyped upstream flow into Booleans by collecting it through a
 * ZeroDTEOpeningPut21ViewMap78BooleanCollector that reports whether each order preview is
 * non-empty.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPut21ViewMap78BooleanFlow(private val `$this_unsafeTransform`: Flow<*>) : Flow<Boolean>{
    override suspend fun collect(collector: FlowCollector<Boolean>) = `$this_unsafeTransform`.collect(ZeroDTEOpeningPut21ViewMap78BooleanCollector(collector))
}
