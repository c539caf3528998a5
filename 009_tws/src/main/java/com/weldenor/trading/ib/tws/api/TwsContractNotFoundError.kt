/*
 * Models a TWS request failure that always reports error code 200 and may keep the contract the
 * request was about.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.toDisplayString

class TwsContractNotFoundError internal constructor(
	requestId: Int,
	errorMessage: String,
	val contract: IContract? = null
) : TwsRequestError(
	requestId = requestId,
	errorCode = 200,
	errorMessage = errorMessage
) {

	/**
	 * A null contract prints as "null" through the safe call.
	 */
	override fun toString(): String =
		"TwsContractNotFoundError(requestId = $requestId, contract = ${contract?.toDisplayString()}, errorMessage = \"$errorMessage\")"
}
