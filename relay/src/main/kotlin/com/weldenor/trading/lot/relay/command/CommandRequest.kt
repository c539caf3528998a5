package com.weldenor.trading.lot.relay.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * App → Host: ein Verb [cmd] mit Korrelations-[id], Zeitstempel [ts] (Epoch-Sekunden) und [args].
 * Auf dem Draht `{"cmd","id","ts","args"}`.
 */
@Serializable
data class CommandRequest(
    val cmd: String,
    val id: String,
    val ts: Long,
    val args: JsonObject = JsonObject(emptyMap()),
)
