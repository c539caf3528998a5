/*
 * Positions request whose field map goes to the base class. The no-argument constructor sets only
 * version 1.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqPositionsRequest

class ReqPositionsRequest(values: Map<String, Any?>) : GeneratedReqPositionsRequest(values) {

    constructor() : this(mapOf("version" to 1))

    override val messageId: Int get() = Parser.messageId

    object Parser : GeneratedParser()

}
