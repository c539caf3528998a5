/*
 * Request to cancel histogram data by tickerId; the generated base provides the fields and
 * parsing, and no version is stored.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelHistogramDataRequest

@GenerateFields
/**
 * def tickerId: Int
 */
class CancelHistogramDataRequest(
    values: Map<String, Any?>,
) : GeneratedCancelHistogramDataRequest(values) {

    constructor(
        tickerId: Int,
    ) : this(
        mapOf(
            "tickerId" to tickerId,
        )
    )

    /**
     * Parser is the single source of this id.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelHistogramDataRequest.GeneratedParser()
}
