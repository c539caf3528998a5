/*
 * Gives the transmit flag of each upstream option state as a Flow<Boolean>; every collect collects
 * the source again through a new TransmitCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TransmitFlow(
    private val source: Flow<SmartEntryOptionsViewState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TransmitCollector(collector))
    }
}
