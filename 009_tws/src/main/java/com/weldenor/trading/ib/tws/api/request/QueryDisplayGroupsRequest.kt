/*
 * Display-groups query that carries only a request id at version 1, with messageId supplied by
 * Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedQueryDisplayGroupsRequest

class QueryDisplayGroupsRequest : GeneratedQueryDisplayGroupsRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any>) : super(values)

    /**
     * The map value type is non-null, so requestId is always present.
     */
    constructor(requestId: Int) : this(mapOf(
        ("version") to 1,
        ("requestId") to requestId
    ))

    object Parser : GeneratedParser()
}
