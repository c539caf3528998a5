package com.weldenor.trading.lot.relay.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Host → App: Antwort auf die Anfrage [id]; bei [ok] trägt sie [result], sonst [error].
 * Auf dem Draht `{"id","ok","result"|"error"}`.
 */
@Serializable
data class CommandResponse(
    val id: String,
    val ok: Boolean,
    val result: JsonObject? = null,
    val error: CommandError? = null,
) {
    companion object {
        /**
         * These factories keep ok and the filled field in step: a success always carries a result
         * (an empty object by default), and an error carries only an error.
         */
        fun ok(id: String, result: JsonObject = JsonObject(emptyMap())): CommandResponse =
            CommandResponse(id, true, result = result)

        fun error(id: String, code: String, msg: String? = null): CommandResponse =
            CommandResponse(id, false, error = CommandError(code, msg))
    }
}
