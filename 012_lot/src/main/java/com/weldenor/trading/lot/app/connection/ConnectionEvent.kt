/*
 * Models connection outcomes as a sealed hierarchy, so a when over them can cover every case
 * without an else branch.
 */
package com.weldenor.trading.lot.app.connection

import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException

sealed class ConnectionEvent {
    object Connected : ConnectionEvent()
    object Disconnected : ConnectionEvent()
    data class ManualConnectFailed(val error: TwsConnectionFailedException): ConnectionEvent()
    data class AutoConnectFailed(val error: TwsConnectionFailedException): ConnectionEvent()
    /**
     * Covers any other exception, flagged by connect kind.
     */
    data class UnexpectedError(val error: Exception, val wasAutoconnect: Boolean) : ConnectionEvent()
}
