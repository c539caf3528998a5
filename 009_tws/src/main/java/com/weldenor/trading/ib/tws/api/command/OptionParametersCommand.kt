/*
 * Requests option parameter definitions for one underlying contract from TWS and gathers the
 * replies into a list. The constructor checks the contract; execute reserves a request id, sends
 * the request once subscribed to the shared response flow, and collects matching responses until
 * that id's end marker arrives.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqSecDefOptParamsRequest
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterEndResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList

/**
 * Liefert für ein Underlying eine Liste mit passenden Optionen
 */
data class OptionParametersCommand(
  private val underlying: IContract,
  private val futFopExchange: String?
) : TwsCommand<List<SecurityDefinitionOptionalParameterResponse>> {
  init {
    // A null symbol turns the check false, so the symbol must be non-null and non-empty.
    require(underlying.symbol?.length?.let { it > 0 } ?: false)
    require(!(underlying.symbol == "STK" && futFopExchange != null)) {"Wenn das Underlying eine Aktie ist, ergibt es keinen Sinn, eine Future-Börse anzugeben."}
    requireNotNull(underlying.conId) {"Underlying muss einen conId haben."}
  }
  override suspend fun execute(streamToTws: TwsOutputStream, responseFlow: SharedFlow<Result<TwsResponse>>, state: TwsCommunicationState): List<SecurityDefinitionOptionalParameterResponse> {
    // Each call reserves its own id, which tags the request and selects the responses belonging to
    // it.
    val id = state.getAndIncrementNextValidId()
    // Writing the request inside onSubscription means the collector already listens, so quick
    // replies on the shared flow are not missed; end markers for other ids pass takeWhile but are
    // dropped by the type filter.
    return responseFlow
      .onSubscription { RequestParser.writeRequest(streamToTws, ReqSecDefOptParamsRequest(id, underlying, futFopExchange), state) }
      .dewrapExceptionAndThrow()
      .checkForErrorResponse(id, this)
      .takeWhile { it !is SecurityDefinitionOptionalParameterEndResponse || it.requestId != id } // bis "End" response
      .filterIsInstance<SecurityDefinitionOptionalParameterResponse>()
      .filterByRequestId(id)
      .toList()
  }
}
