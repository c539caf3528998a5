package com.weldenor.trading.lot.relay.engine

/** Why an E2E session is closing (constants, not enums). */
object CloseReason {
    /**
     * Plain strings, so callers compare by value; keep each distinct.
     */
    const val REKEY = "rekey"
    const val REVOKED = "revoked"
    const val SHUTDOWN = "shutdown"
    const val IDLE = "idle"
    const val TRANSPORT = "transport"
}
