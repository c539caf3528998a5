package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

/**
 * Kriterium für "Entry-Order erledigt":
 *  - Order-Zustand ist terminal
 *  - oder die Order wurde nicht übertragen ([OrderState.NotTransmitted])
 */
internal val isEntryStateSettled: suspend (OrderState) -> Boolean =
    { it.isTerminal() || it is OrderState.NotTransmitted }
