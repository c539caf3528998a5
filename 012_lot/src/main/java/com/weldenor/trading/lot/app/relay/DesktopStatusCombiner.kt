/*
 * Builds a DesktopStatus from the broker-state triple and the current P&L by delegating to
 * RelayManager.desktopStatus.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.account.AccountFiguresState
import com.weldenor.trading.lot.business.account.AccountInfo
import com.weldenor.trading.lot.business.config.StreamingMode
import com.weldenor.trading.lot.relayclient.model.DesktopStatus

internal fun Triple<Boolean, AccountFiguresState, Map<String, AccountInfo>>.desktopStatusOf(
    pair: Pair<String, StreamingMode?>,
    flag: Boolean,
    pnl: RelayManager.RelayPnl,
): DesktopStatus {
    // The destructuring order matches brokerState: connected, figures, accounts.
    val (connected, figures, accounts) = this
    return RelayManager.desktopStatus(connected, figures, accounts, pnl)
}
