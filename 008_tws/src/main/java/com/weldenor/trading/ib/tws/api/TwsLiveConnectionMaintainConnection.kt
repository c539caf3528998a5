/*
 * Shuts down the socket connection; any exception comes back as a failed Result.
 */
package com.weldenor.trading.ib.tws.api

internal class TwsLiveConnectionMaintainConnection(

    private val con: TwsSocketConnection
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
            con.shutdown()
    }
}
