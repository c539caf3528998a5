/*
 * Cancels one order by building a CancelOrderRequest from this command's fields and writing it to
 * the TWS output stream, without waiting for any reply.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelOrderRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponseWithRequestId
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

data class CancelOrderCommand(
    val orderId: Int,
    val manualOrderCancelTime: String? = null
) : TwsCommand<Unit> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ) {

        val request = CancelOrderRequest(orderId, manualOrderCancelTime)

        // The method returns once this write is done; responseFlow is never read, so no reply from
        // TWS is read here.
        RequestParser.writeRequest(streamToTws, request, state)

    }

}
