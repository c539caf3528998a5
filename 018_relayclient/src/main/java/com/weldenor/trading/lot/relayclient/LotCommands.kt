/*
 * Names the strategy and desktop commands and gives each a scope and risk flags in one descriptor
 * list, which registerLotCommands registers one by one before building the dispatcher.
 */
package com.weldenor.trading.lot.relayclient

import com.weldenor.trading.lot.relay.command.CommandDescriptor

/**
 * Strategy-Domäne auf dem relay-typed Kommando-Vertrag. Die Registry kennt nur
 * Namen, Scope und Risiko-Metadaten.
 */
object LotCommands {
    const val LIST = "strategy.list"
    const val DESCRIBE = "strategy.describe"
    const val STATUS = "strategy.status"
    /**
     * With DEACTIVATE, the only command lotCommandPolicy checks for cooldown and daily limit; only
     * ACTIVATE also gets parameter bounds.
     */
    const val ACTIVATE = "strategy.activate"
    const val DEACTIVATE = "strategy.deactivate"
    const val PREVIEW = "strategy.preview"
    const val DESKTOP_STATUS = "desktop.status"

    /**
     * PREVIEW needs the strategy scope but is not mutating; only the two transitions are mutating
     * and require confirmation.
     */
    val descriptors: List<CommandDescriptor> =
        listOf(
            CommandDescriptor(LIST, scope = LotScopes.READ),
            CommandDescriptor(DESCRIBE, scope = LotScopes.READ),
            CommandDescriptor(STATUS, scope = LotScopes.READ),
            CommandDescriptor(PREVIEW, scope = LotScopes.STRATEGY),
            CommandDescriptor(DESKTOP_STATUS, scope = LotScopes.READ),
            CommandDescriptor(ACTIVATE, scope = LotScopes.STRATEGY, mutating = true, requiresConfirmation = true),
            CommandDescriptor(DEACTIVATE, scope = LotScopes.STRATEGY, mutating = true, requiresConfirmation = true),
        )
}
