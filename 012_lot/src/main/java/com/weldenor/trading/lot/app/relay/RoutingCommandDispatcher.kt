/*
 * Routes each relay command by its command name: names in the stats set go to the statistics host,
 * names in the heart-rate set go to the heart-rate host, and every other name goes to the legacy
 * dispatcher.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSubscriptionHost
import com.weldenor.trading.lot.relayclient.desktop.StatsSubscriptionHost

internal class RoutingCommandDispatcher(
    private val statsCommands: Set<String>,
    private val statistics: StatsSubscriptionHost,
    private val heartRateCommands: Set<String>,
    private val heartRates: HeartRateSubscriptionHost,
    private val legacyDispatcher: CommandDispatcher,
) : CommandDispatcher {

    /**
     * If a name appears in both sets, the statistics host handles it because that branch is
     * checked first.
     */
    override suspend fun handle(
        session: ControllerSessionInfo,
        request: CommandRequest,
    ): CommandResponse = when (request.cmd) {
        in statsCommands -> statistics.handle(session, request)
        in heartRateCommands -> heartRates.handle(session, request)
        else -> legacyDispatcher.handle(session, request)
    }
}
