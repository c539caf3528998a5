/*
 * Request to cancel historical data; the typed constructor stores tickerId next to a fixed version
 * of 1 for the generated base.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelHistoricalDataRequest

@GenerateFields
/**
 *    def version: Int = 1,
 * def tickerId: Int,
 */
class CancelHistoricalDataRequest(
    values: Map<String, Any?>,
) : GeneratedCancelHistoricalDataRequest(values) {

    constructor(
        tickerId: Int,
    ) : this(
        mapOf(
            "version" to 1,
            "tickerId" to tickerId,
        )
    )

    /**
     * Read from Parser, so encoding and decoding agree on the message id.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelHistoricalDataRequest.GeneratedParser()
}
