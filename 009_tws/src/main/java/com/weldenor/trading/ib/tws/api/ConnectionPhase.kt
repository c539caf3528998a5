package com.weldenor.trading.ib.tws.api

/** Anzeigebarer Verbindungszustand, der ueber [StreamEvent.PhaseChanged] gemeldet wird. */
enum class ConnectionPhase {
    /**
     * Initial phase and also the phase after a local, deliberate disconnect.
     */
    Disconnected,
    Connecting,
    Connected,
    /**
     * Separate from Disconnected so the broker side ending the connection can be told apart.
     */
    BrokerDisconnected,
}
