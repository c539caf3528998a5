/*
 * Writes each received profit-and-loss value into RelayManager.relayPnl, so the newest emission
 * replaces the previous one.
 */
package com.weldenor.trading.lot.app.relay

import kotlinx.coroutines.flow.FlowCollector

internal object RelayManagerEnsureStarted26Collector : FlowCollector<RelayManager.RelayPnl> {

    override suspend fun emit(value: RelayManager.RelayPnl) {
        RelayManager.relayPnl.value = value
    }
}
