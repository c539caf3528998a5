/*
 * Adapts a generated, map-backed request that updates a display group with contract info text.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedUpdateDisplayGroupRequest

public class UpdateDisplayGroupRequest : GeneratedUpdateDisplayGroupRequest {
    public constructor(values: Map<String, Any?>) : super(values)

    /**
     * Builds the map with version fixed at 1, plus the request id and contract info under keys
     * named like the parameters.
     */
    public constructor(
        requestId: Int,
        contractInfo: String,
    ) : this(
        mapOf(
            "version" to 1,
            "requestId" to requestId,
            "contractInfo" to contractInfo,
        )
    )

    override val messageId: Int
        get() = Parser.messageId

    public object Parser : GeneratedUpdateDisplayGroupRequest.GeneratedParser()
}
