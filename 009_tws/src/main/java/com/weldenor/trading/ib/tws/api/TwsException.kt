/*
 * Exception holding a message plus an optional error code and optional advanced order-reject JSON.
 */
package com.weldenor.trading.ib.tws.api

class TwsException internal constructor(
	message: String,
	val errorCode: Int?,
	val advancedOrderRejectJson: String?
) : Exception(message)
