/*
 * Copies a search result's expected total into the dialog's total property, the divisor that
 * UnderlyingCollector uses for progress.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.SearchResult

class SearchTotalUpdater(
    private val dialog: SearchContractDialog<*>,
    private val result: SearchResult<*>
) {
    suspend fun update() {
        dialog.searchTotalProperty.value = result.totalExpected
    }
}
