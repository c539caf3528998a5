/*
 * Merges connection, account, broker, configuration, disclaimer, PnL and flow state into one
 * stream and hands it to the broker-state collector for the given engine.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlin.time.Duration.Companion.seconds

/**
 * Configuration passes only when currency or streaming mode changes, repeated tuples are dropped,
 * and sample forwards at most the latest value each second, so bursts collapse before collection.
 */
internal suspend fun RelayManager.syncRelayState(fresh: DesktopRelayEngine) = combine(
    combine(
        ConnectionManager.connectedState, AccountManager.state, AccountManager.accounts,
        RelayManager.brokerStateTransform(),
    ),
    PreConfiguration.state.map { it.systemCurrency to it.streamingMode }.distinctUntilChanged(),
    hideDisclaimerState,
    relayPnl,
    RelayManager.flowTransform(),
)
    .distinctUntilChanged()
    .sample(1.seconds)
    .collect(brokerStateCollector(fresh))
