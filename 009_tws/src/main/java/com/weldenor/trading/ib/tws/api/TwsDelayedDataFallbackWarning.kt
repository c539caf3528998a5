package com.weldenor.trading.ib.tws.api

/**
 * Fixed warning code 10167 with no advanced order reject JSON attached.
 */
class TwsDelayedDataFallbackWarning internal constructor(
	requestId: Int,
	warningMessage: String
) : TwsRequestWarning(
	requestId = requestId,
	warningCode = 10167,
	warningMessage = warningMessage,
	advancedOrderRejectJson = null
) {

	override fun toString(): String =
		"TwsDelayedDataFallbackWarning(requestId = $requestId)"
}
