/*
 * Per-contract PnL request whose fields, including conId, are kept by name in a map passed to the
 * base class.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqPnLSingleRequest

class ReqPnLSingleRequest(values: Map<String, Any?>) : GeneratedReqPnLSingleRequest(values) {
    constructor(requestId: Int, account: String, modelCode: String?, conId: Int) : this(
        mapOf(
            "requestId" to requestId,
            "account" to account,
            "modelCode" to modelCode,
            "conId" to conId
        )
    )

    override val messageId get() = Parser.messageId
    
    /**
     * Renders each map entry as key=value in the map's iteration order, for example
     * reqPnLSingle(requestId=7, account=A, modelCode=null, conId=5).
     */
    override fun toString() = "reqPnLSingle(${values.map { "${it.key}=${it.value}" }.joinToString(", ")})"

    object Parser : GeneratedParser()
}
