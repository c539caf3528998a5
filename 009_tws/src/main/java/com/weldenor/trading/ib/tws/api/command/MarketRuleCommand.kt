package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqMarketRuleRequest
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Suspends until a market rule response arrives and returns it.
 */
internal data class MarketRuleCommand(private val marketRuleId: Int) : TwsCommand<MarketRuleResponse> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): MarketRuleResponse {
        // The flow is shared, so only responses emitted after subscribing are seen. The first
        // MarketRuleResponse for the rule id requested ends the wait.
        return responseFlow
            // the request is written once subscribed, so its response cannot be missed
            .onSubscription {
                // Built inside onSubscription, so each call to execute writes a new request.
                val request = ReqMarketRuleRequest(marketRuleId)
                RequestParser.writeRequest(streamToTws, request, state)
            }
            .dewrapExceptionAndThrow()
            .filterIsInstance<MarketRuleResponse>()
            .first { it.marketRuleId == marketRuleId }
    }
}
