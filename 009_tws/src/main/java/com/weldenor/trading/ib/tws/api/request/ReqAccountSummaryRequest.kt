/*
 * Account-summary request that packs a request id, group and tags into a version 1 map for the
 * generated base, with messageId taken from Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqAccountSummaryRequest

class ReqAccountSummaryRequest : GeneratedReqAccountSummaryRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any?>) : super(values)

    /**
     * group and tags may be null and are then stored as null entries.
     */
    constructor(requestId: Int, group: String?, tags: String?) : this(mapOf(
        ("version") to 1,
        ("requestId") to requestId,
        ("group") to group,
        ("tags") to tags
    ))

    object Parser : GeneratedParser()
}
