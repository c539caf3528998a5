/*
 * Writes each emitted Boolean into the controller's state as the rechecking flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ZeroDTEClosingPutRecheckCollector(
    private val controller: ZeroDTEClosingPutViewController
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // update applies the copy atomically, keeping the other fields and retrying if the state
        // changed concurrently.
        controller.state.update {
            it.copy(
                rechecking = value
            )
        }
    }
}
