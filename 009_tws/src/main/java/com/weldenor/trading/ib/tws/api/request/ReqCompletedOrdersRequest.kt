/*
 * Completed-orders request that carries only the apiOnly flag, with messageId taken from Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqCompletedOrdersRequest

class ReqCompletedOrdersRequest : GeneratedReqCompletedOrdersRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any>) : super(values)

    /**
     * The map holds apiOnly alone and has no version entry.
     */
    constructor(apiOnly: Boolean) : this(mapOf(
        ("apiOnly") to apiOnly
    ))

    object Parser : GeneratedParser()
}
