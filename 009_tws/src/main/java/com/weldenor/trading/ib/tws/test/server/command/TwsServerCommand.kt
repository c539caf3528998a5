/*
 * Contract for a test server's request handlers: a caller can check any request with canHandle,
 * then pass it through handleUnsafe to the typed handle, which answers with a flow of responses.
 */
package com.weldenor.trading.ib.tws.test.server.command

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

interface TwsServerCommand<REQUEST : TwsRequest> {

    val requestType: KClass<REQUEST>

    /**
     * isInstance also matches subclasses of requestType, so a request of any subtype passes this
     * check too.
     */
    fun canHandle(request: TwsRequest): Boolean = requestType.isInstance(request)

    fun handle(request: REQUEST, state: TwsCommunicationState): Flow<TwsResponse>

    // Unchecked cast; meant to be called only after canHandle returned true.
    fun handleUnsafe(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> =
        handle(request as REQUEST, state)
}
