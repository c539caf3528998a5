package com.weldenor.trading.ib.tws.api

/** Sendepriorität ausgehender Nachrichten. */
enum class SendPriority {
    /**
     * Declaration order matters if code compares by ordinal: HIGH sorts before NORMAL.
     */
    HIGH,
    NORMAL,
}
