/*
 * Adapts a generated, map-backed request for unsubscribing from group events. Its secondary
 * constructor fixes version 1 and stores the request id under "requestId", and its message id
 * comes from the nested Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedUnsubscribeFromGroupEventsRequest

public class UnsubscribeFromGroupEventsRequest : GeneratedUnsubscribeFromGroupEventsRequest {
    public constructor(values: Map<String, Any?>) : super(values)

    public constructor(
        requestId: Int,
    ) : this(
        mapOf(
            "version" to 1,
            "requestId" to requestId,
        )
    )

    override val messageId: Int
        get() = Parser.messageId

    public object Parser : GeneratedUnsubscribeFromGroupEventsRequest.GeneratedParser()
}
