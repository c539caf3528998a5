package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandRegistry
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relayclient.LotCommands
import com.weldenor.trading.lot.relayclient.model.DesktopStatus

/**
 * Öffentliche Einstiegsstelle: registriert alle Lot-Kommandos auf der Registry
 * und liefert den zugehörigen [CommandDispatcher].
 *
 * @param notifier optional, siehe [RemoteTransitionNotifier]. null = kein Push.
 */
fun registerLotCommands(
    registry: CommandRegistry,
    handlers: LotStrategyHandlers,
    notifier: RemoteTransitionNotifier? = null,
    desktopStatus: suspend () -> DesktopStatus = { DesktopStatus() },
): CommandDispatcher {
    // Registration must come before the dispatcher is used, or the registry does not know these
    // commands. Registering twice depends on how the registry treats duplicates.
    LotCommands.descriptors.forEach(registry::register)
    // With no desktopStatus supplier, desktop.status answers with a default DesktopStatus.
    return LotCommandDispatcher(handlers, notifier, desktopStatus)
}
