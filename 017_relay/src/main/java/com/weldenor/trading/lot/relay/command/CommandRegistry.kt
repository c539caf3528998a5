/*
 * Maps command names to descriptors; resolve returns null for unregistered names.
 */
package com.weldenor.trading.lot.relay.command

interface CommandRegistry {
    fun register(d: CommandDescriptor)
    fun resolve(name: String): CommandDescriptor?
}
