package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse

/**
 * Returns true if [result] holds an open-order response or a non-warning error for [orderId].
 * A failed [result] rethrows its exception.
 */
internal fun matchesOrderResponse(result: Result<TwsResponse>, orderId: Int): Boolean = when (val response = result.getOrThrow()) {
    is OpenOrderResponse            -> response.requestId == orderId
    is ErrorMessageResponse         -> response.requestId == orderId && !isOrderWarning(response.errorCode)
    else -> false
}
