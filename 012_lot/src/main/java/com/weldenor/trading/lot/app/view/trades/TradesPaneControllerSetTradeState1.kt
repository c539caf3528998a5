/*
 * Builds, for a trade and a target state, a suspending coroutine block that runs an
 * UpdateTradeCmd; nothing is updated until the returned block is launched or invoked.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.cmd.UpdateTradeCmd
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.common.optional.optional
import kotlinx.coroutines.CoroutineScope

/**
 * Applies [newState] to [trade] through an [UpdateTradeCmd].
 */

internal val TradesPaneController.setTradeState1:
            TradesPaneController.(trade: TradeDB, newState: TradeState)
            -> (suspend CoroutineScope.() -> Unit)
    get() =
        { trade, newState ->
            {
                // Only the state is given to the command, wrapped by optional().
                UpdateTradeCmd(trade = trade, state = newState.optional()).execute()
            }
        }
