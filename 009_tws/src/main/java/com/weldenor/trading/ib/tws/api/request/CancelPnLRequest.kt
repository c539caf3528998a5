/*
 * Request to cancel a PnL subscription by requestId; its value map holds only that id, with no
 * version entry.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelPnLRequest

@GenerateFields
/**
 * def requestId
 */
class CancelPnLRequest(
    values: Map<String, Any?>,
) : GeneratedCancelPnLRequest(values) {

    constructor(
        requestId: Int,
    ) : this(
        mapOf(
            "requestId" to requestId,
        )
    )

    /**
     * Shared with the nested Parser object.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelPnLRequest.GeneratedParser()
}
