/*
 * Builds trade parameters from the account, state, quantity and wait flag, and hands them to the
 * defaults store.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.OpeningPutIWMDefaultsStore
import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams

/**
 * Only transmit and strategyState.ignored come from the state, and the account string is wrapped
 * as an AccountId.
 */
internal fun ZeroDTEOpeningPutIWMController.startTrade(account: String, s: ZeroDTEOpeningPutIWMState, quantity: Int, wait: Boolean): Unit =
    OpeningPutIWMDefaultsStore.store(OpeningPutIWMParams(AccountId(account), s.transmit, quantity, s.strategyState.ignored, wait))
