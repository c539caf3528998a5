/*
 * Adapts a generated, map-backed request for subscribing to group events, taking its message id
 * from the nested Parser object.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedSubscribeToGroupEventsRequest

public class SubscribeToGroupEventsRequest : GeneratedSubscribeToGroupEventsRequest {
    public constructor(values: Map<String, Any?>) : super(values)

    /**
     * Fixes version at 1 and stores both ids under string keys that match the parameter names.
     */
    public constructor(
        requestId: Int,
        groupId: Int,
    ) : this(
        mapOf(
            "version" to 1,
            "requestId" to requestId,
            "groupId" to groupId,
        )
    )

    override val messageId: Int
        get() = Parser.messageId

    public object Parser : GeneratedSubscribeToGroupEventsRequest.GeneratedParser()
}
