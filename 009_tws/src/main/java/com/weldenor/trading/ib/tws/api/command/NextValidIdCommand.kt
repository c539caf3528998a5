/*
 * Requests the next valid order id from TWS and suspends until it arrives, by writing a
 * ReqIdsRequest and watching the shared response flow, after passing its results through
 * dewrapExceptionAndThrow.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqIdsRequest
import com.weldenor.trading.ib.tws.api.response.NextValidIdResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data object NextValidIdCommand : TwsCommand<Int> {
	/**
	 * Responses of other types are skipped, and first() stops collecting after the first
	 * NextValidIdResponse, so a later duplicate reply is ignored.
	 */
	override suspend fun execute(
		streamToTws: TwsOutputStream,
		responseFlow: SharedFlow<Result<TwsResponse>>,
		state: TwsCommunicationState
	): Int {
		// The request is sent only once subscribed, so the response cannot be missed
		return responseFlow.onSubscription {
			RequestParser.writeRequest(streamToTws, ReqIdsRequest(), state)
		}.dewrapExceptionAndThrow()
			.filterIsInstance<NextValidIdResponse>()
			.first()
			.nextValidId
	}
}
