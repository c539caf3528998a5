/*
 * Request to cancel news bulletins; it carries no identifier, so the no-argument constructor
 * stores only version 1.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelNewsBulletinsRequest

@GenerateFields
/**
 *   def version: Int = 1
 */
class CancelNewsBulletinsRequest(
    values: Map<String, Any?>,
) : GeneratedCancelNewsBulletinsRequest(values) {

    constructor() : this(
        mapOf(
            "version" to 1,
        )
    )

    /**
     * Taken from the nested Parser.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelNewsBulletinsRequest.GeneratedParser()
}
