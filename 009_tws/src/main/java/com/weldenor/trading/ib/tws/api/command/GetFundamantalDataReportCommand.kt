/*
 * Requests a fundamental-data snapshot report for one contract from TWS and suspends until the
 * matching reply arrives, then parses it. A fresh request id from the shared communication state
 * ties the outgoing request to its reply on the shared response flow.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.request.FundamentalDataRequest
import com.weldenor.trading.ib.tws.api.response.FundamentalDataResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.FundamentalDataReport
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.ReportType

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data class GetFundamantalDataReportCommand(
	val contract: IContract
) : TwsCommand<FundamentalDataReport> {
	override suspend fun execute(
		streamToTws: TwsOutputStream,
		responseFlow: SharedFlow<Result<TwsResponse>>,
		state: TwsCommunicationState
	): FundamentalDataReport {
		// Each call advances the shared id counter, so concurrent commands never filter on the
		// same id.
		val reqId = state.getAndIncrementNextValidId()
		// Replies for other ids are skipped; first stops collecting at the first reply with this
		// id, and the chain before it checks for an error reply on this id.
		return responseFlow
			// The request is only written once subscribed, so the response cannot be missed.
			.onSubscription {
				RequestParser.writeRequest(
					streamToTws,
					FundamentalDataRequest(
						reqId = reqId,
						contract = contract,
						reportType = ReportType.ReportSnapshot
					),
					state
				)
			}
			.dewrapExceptionAndThrow()
			.checkForErrorResponse(reqId, this)
			.filterIsInstance<FundamentalDataResponse>()
			.first { it.requestId == reqId }
			.let { FundamentalDataReport.parse(it.data) }
	}
}
