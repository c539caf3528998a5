/*
 * Saves the given account id together with the view state's transmit flag, target market value and
 * top-N value as the opening stock defaults.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.OpeningStockDefaultsStore
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams

private fun storeStartTradeDefaults(account: String, s: OpeningStockViewState) = OpeningStockDefaultsStore.store(
    OpeningStockParams(
        accountId = AccountId(account),
        transmitToExchange = s.transmit,
        targetMarketValue = s.targetMarketValue,
        topN = s.topN,
    ),
)
