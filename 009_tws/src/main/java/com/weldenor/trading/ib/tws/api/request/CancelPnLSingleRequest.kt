/*
 * Request to cancel a PnLSingle subscription by requestId; only that id is stored, with no version
 * entry.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelPnLSingleRequest

@GenerateFields
/**
 * def requestId
 */
class CancelPnLSingleRequest(
    values: Map<String, Any?>,
) : GeneratedCancelPnLSingleRequest(values) {

    constructor(
        requestId: Int,
    ) : this(
        mapOf(
            "requestId" to requestId,
        )
    )

    /**
     * Read from the nested Parser, so both agree on the id.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelPnLSingleRequest.GeneratedParser()
}
