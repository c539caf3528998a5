/*
 * Turns each SpxIronCondorState from the source into its manualRelease flag, giving a Boolean
 * flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManualReleaseFlow(private val source: Flow<SpxIronCondorState>): Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every source state produces one emission, so equal values in a row are all emitted.
        source.collect { collector.emit(it.manualRelease) }
    }

}
