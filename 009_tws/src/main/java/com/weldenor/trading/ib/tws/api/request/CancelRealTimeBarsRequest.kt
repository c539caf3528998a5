package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelRealTimeBarsRequest

/**
 * Storniert Echtzeit-Balken, die von reqRealTimeBars für die angegebene Kennung gesendet wurden
 */
class CancelRealTimeBarsRequest(values: Map<String, Any?>) : GeneratedCancelRealTimeBarsRequest(values) {
    /**
     * The tickerId must match the id used when the real-time bars were requested, or nothing is
     * cancelled.
     */
    constructor(tickerId: Int) : this(mapOf("version" to 1, "tickerId" to tickerId))

    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
