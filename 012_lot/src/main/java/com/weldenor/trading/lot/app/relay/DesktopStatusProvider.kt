/*
 * Builds a desktop status snapshot on demand from the current connection, account and relay PnL
 * state, combined by RelayManager.desktopStatus.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.relayclient.model.DesktopStatus

/**
 * Baut den Desktop-Status aus dem laufenden Desktop-State.
 */
internal class DesktopStatusProvider : suspend () -> DesktopStatus {
    /**
     * Each call reads the flows' current values, so the status reflects state at invocation time,
     * not construction time.
     */
    override suspend fun invoke(): DesktopStatus = RelayManager.desktopStatus(
        ConnectionManager.connectedState.value,
        AccountManager.state.value,
        AccountManager.accounts.value,
        RelayManager.relayPnl.value,
    )
}
