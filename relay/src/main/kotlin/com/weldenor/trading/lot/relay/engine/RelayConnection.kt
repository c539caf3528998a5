package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.wire.Frame
import kotlinx.coroutines.channels.ReceiveChannel

/** Eine Verbindung zum Relay: eingehende Frames der Reihe nach, ausgehende per [send]. */
interface RelayConnection {
    /** Endet (close), wenn die Verbindung zu ist. */
    val incoming: ReceiveChannel<Frame>

    /**
     * The engine can call this from several coroutines at once on one connection.
     */
    suspend fun send(frame: Frame)

    suspend fun close()
}

/** Baut Verbindungen zum Relay unter einer URL auf. */
fun interface RelayConnector {
    /**
     * Expected to throw when the relay cannot be reached. startHosting passes the first such
     * failure on to its caller.
     */
    suspend fun connect(url: String): RelayConnection
}
