/*
 * Multi-account updates request that packs a request id, account, model code and the ledgerAndNLV
 * flag into a version 1 map, with messageId taken from Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqAccountUpdatesMultiRequest

class ReqAccountUpdatesMultiRequest : GeneratedReqAccountUpdatesMultiRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any?>) : super(values)

    /**
     * account must be non-null, while modelCode may be null.
     */
    constructor(requestId: Int, account: String, modelCode: String?, ledgerAndNLV: Boolean) : this(mapOf(
        ("version") to 1,
        ("requestId") to requestId,
        ("account") to account,
        ("modelCode") to modelCode,
        ("ledgerAndNLV") to ledgerAndNLV
    ))

    object Parser : GeneratedParser()
}
