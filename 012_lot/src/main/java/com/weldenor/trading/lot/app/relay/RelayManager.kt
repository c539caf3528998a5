package com.weldenor.trading.lot.app.relay

import kotlin.time.Duration.Companion.seconds

/** Intervall des Pings an den Relay. */
private val RELAY_PING_INTERVAL = 30.seconds
