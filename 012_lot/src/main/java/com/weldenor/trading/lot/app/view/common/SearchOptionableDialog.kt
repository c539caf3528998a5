/*
 * Extension helpers for SearchOptionableDialog that add found equities and futures to its result
 * list, keep the expected total and progress current, and end the searching state. addEquity
 * switches to the FX thread before touching searchResult, while addFuture does not, so its caller
 * must already run there. loadMultiplier fetches a future family's multiplier off that thread and
 * publishes the text on it.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.SearchResult
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.CancellationException
import javafx.beans.property.SimpleStringProperty

private suspend fun SearchOptionableDialog.OptionableAssetUI.loadMultiplier(multiplier: SimpleStringProperty) {
    return try {
        // Only FutureAsset items carry a multiplier; for any other asset this cast throws, and the
        // catch below logs it.
        val mult: XBigNum = (asset as OptionableAsset.FutureAsset).futureFamily.getMultiplier()
        fx {
            multiplier.value = mult.toString()
        }
    } catch (e: Exception) {
        // Cancelling the coroutine ends the load without a warning.
        if (e !is CancellationException) {
            SearchOptionableDialog.logger.warn { "Multiplier konnte nicht geladen werden: $e" }
        }
    }
}

private fun SearchOptionableDialog.updateSearchTotal(
    equityResult: SearchResult<Underlying>,
    futureResult: SearchResult<Future>?
) {
    // A missing future search counts as zero, e.g. 40 expected equities and null futures give 40.
    searchTotalProperty.value = equityResult.totalExpected + (futureResult?.totalExpected ?: 0)
}

private suspend fun SearchOptionableDialog.addEquity(equity: Underlying) {
    val asset = OptionableAsset.Equity(equity)
    fx {
        searchResult.add(SearchOptionableDialog.OptionableAssetUI(asset, equity, catalog))
        updateProgress()
    }
}

private fun SearchOptionableDialog.addFuture(asset: OptionableAsset.FutureAsset, representative: Future) {
    searchResult.add(SearchOptionableDialog.OptionableAssetUI(asset, representative as Underlying, catalog))
    updateProgress()
}

private fun SearchOptionableDialog.finishSearch() {
    searchingProperty.value = false
}
