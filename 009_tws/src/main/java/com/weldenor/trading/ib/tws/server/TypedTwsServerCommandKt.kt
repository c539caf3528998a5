/*
 * Builds an anonymous TypedTwsServerCommand from a lambda. The request class comes from the
 * reified type parameter, so callers write neither a subclass nor a class literal.
 */
@file:JvmName("TypedTwsServerCommandKt")

package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import kotlinx.coroutines.flow.Flow

inline fun <reified REQUEST : TwsRequest> typedServerCommand(
    crossinline handler: (REQUEST, TwsCommunicationState) -> Flow<TwsResponse>,
): TwsServerCommand<REQUEST> = object : TypedTwsServerCommand<REQUEST>(REQUEST::class) {
    // crossinline is needed because handler is called inside this object's method, where a
    // non-local return from the lambda would be illegal.
    override fun handle(
        request: REQUEST,
        state: TwsCommunicationState
    ) = handler(request, state)
}
