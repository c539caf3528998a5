/*
 * Closes the live connection; any exception comes back as a failed Result.
 */
package com.weldenor.trading.ib.tws.api

internal class TwsLiveConnectionOpenAndStart(

    private val con: TwsLiveConnection
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        con.close()
    }
}
