/*
 * Models a per-request warning fixed to code 10167; toString shows only the request id, not the
 * warning text.
 */
package com.weldenor.trading.ib.tws.api

class TwsDelayedDataFallbackWarning internal constructor(
	requestId: Int,
	warningMessage: String
) : TwsRequestWarning(
	requestId = requestId,
	code = 10167,
	warningMessage = warningMessage,
) {

	override fun toString(): String =
		"TwsDelayedDataFallbackWarning(requestId = $requestId)"
}
