/*
 * Answers a managed-accounts request with one response that lists the account strings given at
 * construction, in their given order. The request and the state are not read.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqManagedAccountsRequest
import com.weldenor.trading.ib.tws.api.response.ManagedAccountsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import generated.com.xorrus.trading.ib.tws.api.response.GeneratedManagedAccountsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ManagedAccountsServerCommand(
    private val accounts: List<String>,
) : TypedTwsServerCommand<ReqManagedAccountsRequest>(ReqManagedAccountsRequest::class) {

    override fun handle(
        request: ReqManagedAccountsRequest,
        state: TwsCommunicationState
    ): Flow<TwsResponse> = flow {
        // Each account string is wrapped through the DataAccountsList constructor reference. An
        // empty accounts list still emits one response, with an empty list, rather than no
        // response.
        emit(
            ManagedAccountsResponse(accountsList = accounts.map(GeneratedManagedAccountsResponse::DataAccountsList))
        )
    }
}
