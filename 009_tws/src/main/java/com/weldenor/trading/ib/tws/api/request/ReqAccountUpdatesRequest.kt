/*
 * Account-updates request that carries a subscribe flag and an account, with messageId taken from
 * Parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqAccountUpdatesRequest

class ReqAccountUpdatesRequest : GeneratedReqAccountUpdatesRequest {
    override val messageId
        get() = Parser.messageId

    constructor(values: Map<String, Any?>) : super(values)

    /**
     * Version is 2 here rather than 1, and a null account is stored as a null entry.
     */
    constructor(subscribe: Boolean, account: String?) : this(mapOf(
        ("version") to 2,
        ("subscribe") to subscribe,
        ("account") to account
    ))

    object Parser : GeneratedParser()
}
