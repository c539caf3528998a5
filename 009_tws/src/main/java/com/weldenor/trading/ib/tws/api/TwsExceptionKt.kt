@file:JvmName("TwsExceptionKt")

package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * Throws a [TwsException] as soon as an error response for the given request id passes through the flow.
 */
fun Flow<TwsResponse>.throwTwsError(requestId: Int): Flow<TwsResponse> =
	onEach { response ->
		if (response is ErrorMessageResponse && response.requestId == requestId) {
			// Throwing inside onEach cancels the flow; error responses with other request ids pass
			// through untouched, and earlier responses were already emitted.
			throw TwsException(
				message = response.errorMessage,
				errorCode = response.errorCode,
				advancedOrderRejectJson = response.advancedOrderRejectJson
			)
		}
	}
