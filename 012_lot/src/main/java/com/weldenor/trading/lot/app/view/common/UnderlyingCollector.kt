/*
 * Collects underlyings from a flow into a contract search dialog, adding each one as a row and
 * advancing the found count and the progress ratio inside an fx block.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.event.Event
import kotlinx.coroutines.flow.FlowCollector

class UnderlyingCollector<T: Event>(private val dialog: SearchContractDialog<T>): FlowCollector<Underlying> {
    override suspend fun emit(value: Underlying) {
        fx {
            dialog.searchResult += SearchContractDialog.UnderlyingUI(value)
            dialog.searchCountProperty.value++
            if (dialog.searchTotalProperty.value > 0)
                // The progress is count over total, so 3 of 12 gives 0.25; when the total is zero
                // or less, the progress is left unchanged.
                dialog.searchProgressProperty.value = dialog.searchCountProperty.value.toDouble() / dialog.searchTotalProperty.value
        }
    }
}
