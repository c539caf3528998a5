/*
 * Builds the request that cancels the WSH event metadata subscription identified by a request id.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelWshMetaDataRequest

/**
 * Das Metadatenabonnement der WSH-Programmanbieter für Ereignisse stornieren
 * @param requestId Anforderungsidentifikator
 */
class CancelWshMetaDataRequest(values: Map<String, Any?>) : GeneratedCancelWshMetaDataRequest(values) {
    /**
     * The map holds only the request id and has no version entry.
     */
    constructor(requestId: Int) : this(mapOf("requestId" to requestId))

    /**
     * Shared id taken from the nested Parser object.
     */
    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
