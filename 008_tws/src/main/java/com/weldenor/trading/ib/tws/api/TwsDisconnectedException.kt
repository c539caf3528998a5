/*
 * Signals that no TWS connection is active; open for subclassing.
 */
package com.weldenor.trading.ib.tws.api

open class TwsDisconnectedException(message: String = "Keine aktive TWS-Verbindung", cause: Throwable? = null) :
    Exception(message, cause)
