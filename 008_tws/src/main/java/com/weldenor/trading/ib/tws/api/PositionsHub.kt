/*
 * Extension property building a new PositionKey from a response's account and conId.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.PositionResponse

val PositionResponse.key: PositionKey
    get() = PositionKey(
        account = account,
        conId = conId,
    )
