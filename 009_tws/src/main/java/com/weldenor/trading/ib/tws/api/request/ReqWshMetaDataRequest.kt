/*
 * Represents a WSH metadata request whose fields live in a value map; encoding and parsing come
 * from the generated base class and its parser.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedReqWshMetaDataRequest

/**
 * Requests WSH metadata.
 */
class ReqWshMetaDataRequest(values: Map<String, Any>)
    : GeneratedReqWshMetaDataRequest(values) {

    constructor(requestId: Int)
            : this(mapOf("requestId" to requestId))

    override val messageId: Int get() = Parser.messageId

    object Parser : GeneratedParser()
}
