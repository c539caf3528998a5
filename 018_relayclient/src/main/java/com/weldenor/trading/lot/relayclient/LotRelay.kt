package com.weldenor.trading.lot.relayclient

/** Relay-Ort für die Lot-Bridge. */
object LotRelay {
    /** Primärer WSS-Ort. */
    const val DEFAULT_URL = "wss://relay.service-host.example/relay"
}
