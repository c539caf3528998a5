package com.weldenor.trading.lot.relay.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Ungefragt vom Host gemeldetes Ereignis: Name [ev] und optionale Nutzdaten [data].
 */
@Serializable
data class PushEvent(
    val ev: String,
    val data: JsonObject = JsonObject(emptyMap()),
)
