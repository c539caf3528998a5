/*
 * Turns a MagicMahomesState flow into its transmit flags, and each collect runs the source again
 * through TransmitCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransmitFlow(private val source: Flow<MagicMahomesState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TransmitCollector(collector))
    }
}
