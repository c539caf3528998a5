/*
 * Builds the request that cancels a tick-by-tick data subscription by its request id.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelTickByTickDataRequest

/**
 * Das Abonnement für tickweise Daten stornieren
 */
class CancelTickByTickDataRequest(values: Map<String, Any?>) : GeneratedCancelTickByTickDataRequest(values) {
    /**
     * The map holds only the request id, with no version entry.
     */
    constructor(requestId: Int) : this(mapOf("requestId" to requestId))

    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
