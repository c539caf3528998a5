package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandRegistry
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relayclient.LotCommands
import com.weldenor.trading.lot.relayclient.model.DesktopStatus

/**
 * Registers all [LotCommands] descriptors with [registry] and returns a
 * [LotCommandDispatcher] wired to [handlers], the optional [notifier] and
 * [desktopStatus].
 *
 * By default [desktopStatus] reports a [DesktopStatus] with all default values.
 */
fun registerLotCommands(
    registry: CommandRegistry,
    handlers: LotStrategyHandlers,
    notifier: RemoteTransitionNotifier? = null,
    desktopStatus: suspend () -> DesktopStatus = { DesktopStatus() },
): CommandDispatcher {
    // Every call registers all LotCommands descriptors with the given registry, so the commands
    // are registered before the dispatcher is returned.
    LotCommands.descriptors.forEach(registry::register)
    return LotCommandDispatcher(handlers, notifier, desktopStatus)
}
