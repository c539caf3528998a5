/*
 * Answers the API start request with three responses in a fixed order. First comes the managed
 * accounts list, then a newly issued next valid id that is also written into the communication
 * state. Last comes an error-message response with request id -1 and code 2158.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.StartApiRequest
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.ManagedAccountsResponse
import com.weldenor.trading.ib.tws.api.response.NextValidIdResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import generated.com.xorrus.trading.ib.tws.api.response.GeneratedManagedAccountsResponse
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class StartApiServerCommand(
    private val accounts: List<String>,
    startingNextValidId: Int = 1,
) : TypedTwsServerCommand<StartApiRequest>(StartApiRequest::class) {

    /**
     * Start values below 1 are raised to 1, so 0 or -5 both start at 1. The counter is shared by
     * every flow this instance returns.
     */
    private val nextValidId = AtomicInteger(startingNextValidId.coerceAtLeast(1))

    override fun handle(
        request: StartApiRequest,
        state: TwsCommunicationState
    ): Flow<TwsResponse> = flow {
        emit(
            ManagedAccountsResponse(accountsList = accounts.map(GeneratedManagedAccountsResponse::DataAccountsList))
        )

        // getAndIncrement returns the current value and advances the counter. With a start of 1,
        // the first collection issues 1 and the next issues 2. Collecting the same flow twice also
        // draws two ids.
        val issuedId = nextValidId.getAndIncrement()
        // The id is stored in state before it is emitted, so a receiver of NextValidIdResponse
        // already finds the same id there.
        state.nextValidId = issuedId
        emit(NextValidIdResponse(nextValidId = issuedId))

        emit(
            ErrorMessageResponse(
                requestId = -1,
                errorCode = 2158,
                errorMessage = "Datenverbindung hergestellt",
            )
        )
    }
}
