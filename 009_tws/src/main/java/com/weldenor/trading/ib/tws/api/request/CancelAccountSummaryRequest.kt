/*
 * Request to cancel an account summary; the generated base holds the fields, and this class adds
 * only a typed constructor and the message id.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelAccountSummaryRequest

@GenerateFields
/**
 *    def version: Int = 1,
 * def requestId: Int
 */
class CancelAccountSummaryRequest(
    values: Map<String, Any?>,
) : GeneratedCancelAccountSummaryRequest(values) {

    constructor(
        requestId: Int,
    ) : this(
        mapOf(
            "version" to 1,
            "requestId" to requestId,
        )
    )

    /**
     * Read from the nested Parser, so the instance and its parser report one id.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelAccountSummaryRequest.GeneratedParser()
}
