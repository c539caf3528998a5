/*
 * Feeds each TWS response from a flow into the order manager's response handling, in emission
 * order.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.ib.tws.api.response.TwsResponse

import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] that routes each [TwsResponse] to [TwsOrderManager.handleResponse]. */
internal class TwsOrderResponseCollector(
    private val manager: TwsOrderManager,
) : FlowCollector<TwsResponse> {
    override suspend fun emit(value: TwsResponse) {
        // The collector keeps no state of its own, so all response handling lives in the manager.
        manager.handleResponse(value)
    }
}
