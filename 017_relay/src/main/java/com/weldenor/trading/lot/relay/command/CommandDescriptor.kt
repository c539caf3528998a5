/*
 * Holds static metadata for one named command: its required scope and its mutation and
 * confirmation flags.
 */
package com.weldenor.trading.lot.relay.command

data class CommandDescriptor(
    val name: String,
    val scope: String?,               // 该命令所需能力/固定域
    val mutating: Boolean = false,
    val requiresConfirmation: Boolean = false,
)
