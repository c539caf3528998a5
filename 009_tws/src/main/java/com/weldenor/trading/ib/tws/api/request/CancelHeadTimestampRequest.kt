/*
 * Request to cancel a head timestamp request identified by tickerId; its value map holds only that
 * id and has no version entry.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelHeadTimestampRequest

/**
 * def tickerId: Int
 */
@GenerateFields
class CancelHeadTimestampRequest(
    values: Map<String, Any?>,
) : GeneratedCancelHeadTimestampRequest(values) {

    constructor(
        tickerId: Int,
    ) : this(
        mapOf(
            "tickerId" to tickerId,
        )
    )

    /**
     * Delegates to the nested Parser object.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelHeadTimestampRequest.GeneratedParser()
}
