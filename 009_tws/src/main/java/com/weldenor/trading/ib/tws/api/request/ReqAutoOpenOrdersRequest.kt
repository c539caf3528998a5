/*
 * Auto-open-orders request that carries only the autoBind flag at version 1, with messageId taken
 * from Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqAutoOpenOrdersRequest

class ReqAutoOpenOrdersRequest : GeneratedReqAutoOpenOrdersRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any>) : super(values)

    /**
     * autoBind is stored as given, with no defaulting.
     */
    constructor(autoBind: Boolean) : this(mapOf(
        ("version") to 1,
        ("autoBind") to autoBind
    ))

    object Parser : GeneratedParser()
}
