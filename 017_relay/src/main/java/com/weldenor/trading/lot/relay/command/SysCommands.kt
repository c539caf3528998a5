package com.weldenor.trading.lot.relay.command

/**
 * Das reservierte Nameband `sys.*` (§10.3).
 *
 * [isReservedName] prüft nur die Konvention; erzwingen muss die Registry selbst.
 */
object SysCommands {

    /** Reserviertes Präfix für das `sys.*`-Band. */
    const val PREFIX = "sys."

    /** `sys.ping`. */
    const val PING = "sys.ping"

    /** `sys.time`: Systemzeit des Hosts. */
    const val TIME = "sys.time"

    /** Event-Name: der Host hat rotiert. */
    const val EV_HOST_ROTATED = "sys.host.rotated"

    /** Überprüft, ob [name] in diesem Nameband liegt. */
    fun isReservedName(name: String): Boolean = name.startsWith(PREFIX)

    /** Überprüft, ob [name] eines der eingebauten Kommandos (ping/time) ist. */
    fun isBuiltinCommand(name: String): Boolean = name == PING || name == TIME
}
