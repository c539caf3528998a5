package com.weldenor.trading.lot.relay.command

import kotlinx.serialization.Serializable

/**
 * Steuer-Band (`sys`): Protokoll-Nachrichten, die kein Verb sind,
 * z.B. [BYE] als Austrittssignal beim Schließen einer Session.
 */
@Serializable
data class SysMessage(
    /** Nachrichten-Art. */
    val sys: String,
    /** Optionaler Grund. */
    val reason: String? = null,
) {
    companion object {
        /** Sauberer Schluss der Session. */
        const val BYE = "bye"

        /**
         * Unlike the constructor, this factory requires a reason, so a bye built here always
         * carries one.
         */
        fun bye(reason: String): SysMessage = SysMessage(BYE, reason)
    }
}
