/*
 * Open-orders request whose fields are held in a map by the base class. The no-argument
 * constructor supplies only version 1.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqOpenOrdersRequest

class ReqOpenOrdersRequest(values: Map<String, Any>) : GeneratedReqOpenOrdersRequest(values) {

    constructor() : this(mapOf("version" to 1))

    override val messageId: Int get() = Parser.messageId

    object Parser : GeneratedParser()

}
