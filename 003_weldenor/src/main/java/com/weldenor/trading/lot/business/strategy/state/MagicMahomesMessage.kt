/*
 * A sealed set of two singleton StrategyMessage values, so `when` over them can be exhaustive.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface MagicMahomesMessage : StrategyMessage {
    data object EntryOrdersCancelled : MagicMahomesMessage
    data object EntryOrdersNotFilled : MagicMahomesMessage
}
