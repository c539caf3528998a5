/*
 * Defines the stats command type names as string constants and builds one command descriptor for
 * each, all requiring the LotScopes read scope.
 */
package com.weldenor.trading.lot.relayclient

import com.weldenor.trading.lot.relay.command.CommandDescriptor

object LotStatsCommands {
    const val CAPABILITIES = "stats.capabilities"
    const val SUBSCRIBE = "stats.subscribe"
    const val RENEW = "stats.renew"
    const val UNSUBSCRIBE = "stats.unsubscribe"
    const val TRADES_QUERY = "stats.trades.query"

    /**
     * A new command constant gets no descriptor unless it is also added to this list.
     */
    val descriptors: List<CommandDescriptor> = listOf(
        CAPABILITIES,
        SUBSCRIBE,
        RENEW,
        UNSUBSCRIBE,
        TRADES_QUERY
    ).map { commandType ->
        CommandDescriptor(
            name = commandType,
            scope = LotScopes.READ,
        )
    }
}
