/*
 * All-open-orders request that holds no fields beyond version 1, with messageId taken from Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqAllOpenOrdersRequest

class ReqAllOpenOrdersRequest : GeneratedReqAllOpenOrdersRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any>) : super(values)

    /**
     * Builds the one-entry map.
     */
    constructor() : this(mapOf(
        ("version") to 1
    ))

    object Parser : GeneratedParser()
}
