/*
 * PnL subscription request whose fields go to the base class as a map. The convenience constructor
 * stores requestId, account and the nullable modelCode under those names.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqPnLRequest

class ReqPnLRequest(values: Map<String, Any?>) : GeneratedReqPnLRequest(values) {
    constructor(requestId: Int, account: String, modelCode: String?) : this(
        mapOf(
            "requestId" to requestId,
            "account" to account,
            "modelCode" to modelCode,
        ))

    override val messageId get() = Parser.messageId

    object Parser : GeneratedParser()
}
