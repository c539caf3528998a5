/*
 * Exception for a missing TWS connection; it defaults to a German message and no cause.
 */
package com.weldenor.trading.ib.tws.api

class TwsDisconnectedException(
	message: String = "Keine aktive TWS-Verbindung",
	cause: Throwable? = null
) : Exception(
	message,
	cause
)
