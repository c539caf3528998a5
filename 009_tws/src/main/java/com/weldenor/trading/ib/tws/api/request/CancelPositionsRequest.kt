/*
 * Builds the request that cancels the position update subscription and hands its field values as a
 * map to the generated base class.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelPositionsRequest

/**
 * Stornieren Sie das Positions-Update-Abonnement, das über reqPositions erhalten wurde
 */
class CancelPositionsRequest(values: Map<String, Any?>) : GeneratedCancelPositionsRequest(values) {
    constructor() : this(mapOf("version" to 1))

    /**
     * Taken from the nested Parser object, so every instance reports the same id.
     */
    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
