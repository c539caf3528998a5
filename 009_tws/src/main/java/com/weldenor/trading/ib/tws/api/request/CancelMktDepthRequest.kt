/*
 * Request to cancel a market depth subscription; the typed constructor stores tickerId, the
 * isSmartDepth flag and a fixed version of 1 for the generated base.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelMktDepthRequest

@GenerateFields
/**
 *def version: Int = 1,
 * def tickerId: Int,
 * def isSmartDepth: Boolean
 */
class CancelMktDepthRequest(
    values: Map<String, Any?>,
) : GeneratedCancelMktDepthRequest(values) {

    constructor(
        tickerId: Int,
        isSmartDepth: Boolean,
    ) : this(
        mapOf(
            "version" to 1,
            "tickerId" to tickerId,
            "isSmartDepth" to isSmartDepth,
        )
    )

    /**
     * Delegates to Parser, so both report one id.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelMktDepthRequest.GeneratedParser()
}
