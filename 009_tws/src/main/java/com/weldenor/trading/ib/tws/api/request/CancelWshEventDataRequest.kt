package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelWshEventDataRequest

/**
 * Storniert das Abonnement der WSH-Ereignisdaten mit der angegebenen Anforderungskennung.
 * @param requestId Anforderungsidentifikator
 */
class CancelWshEventDataRequest(values: Map<String, Any?>) : GeneratedCancelWshEventDataRequest(values) {
    /**
     * Only requestId is stored, with no "version" entry; it must match the id of the WSH event
     * data subscription.
     */
    constructor(requestId: Int) : this(mapOf("requestId" to requestId))

    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
