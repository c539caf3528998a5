package com.weldenor.trading.ib.tws

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.TwsDisconnectedException
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFailsWith

/** The command methods of TwsConnection, on a connection whose commands cannot be sent. */
class TwsConnectionTest {

    /** A connection without TWS behind it: every command fails, as a live connection does while it reconnects. */
    private class Offline : TwsConnection() {
        /**
         * Every command throws, so each subscription attempt fails at its first request.
         */
        override suspend fun <R> executeCommand(cmd: TwsCommand<R>): R = throw TwsDisconnectedException()
        /**
         * A shared flow that never emits and has no replay, so collectors get nothing.
         */
        override val events: SharedFlow<Result<TwsResponse>> = MutableSharedFlow()
        override var state: TwsCommunicationState? = null
        override fun close() {}
    }

    @Test
    fun `account updates that could not start do not block the next call`() = runBlocking<Unit> {
        // Both attempts must throw the command's own exception rather than swallow it.
        val connection = Offline()
        assertFailsWith<TwsDisconnectedException> { connection.subscribeAccountUpdates("DU1111111") }
        // the next call fails for the same reason, not as a second running subscription
        assertFailsWith<TwsDisconnectedException> { connection.subscribeAccountUpdates("DU1111111") }
    }
}
