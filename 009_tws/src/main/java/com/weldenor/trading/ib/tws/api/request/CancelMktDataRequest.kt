/*
 * Request to cancel a market data subscription by tickerId, building the generated base's value
 * map from a typed constructor.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelMktDataRequest

@GenerateFields
// version == 1
class CancelMktDataRequest(
    values: Map<String, Any?>,
) : GeneratedCancelMktDataRequest(values) {

    constructor(
        tickerId: Int,
    ) : this(
        mapOf(
            "version" to 1,
            "tickerId" to tickerId,
        )
    )

    /**
     * Comes from the nested Parser object.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelMktDataRequest.GeneratedParser()
}
