/*
 * Loads the stored opening stock account id, or null when absent.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.OpeningStockDefaultsStore

private suspend fun loadDeskSelection(): String? = OpeningStockDefaultsStore.load()?.accountId?.value
