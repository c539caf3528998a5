/*
 * Builds the request that cancels the scanner subscription with a given ticker id.
 */
package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelScannerSubscriptionRequest

/**
 * Storniert das Scanner-Abonnement mit der angegebenen Kennung
 */
class CancelScannerSubscriptionRequest(values: Map<String, Any?>) : GeneratedCancelScannerSubscriptionRequest(values) {
    /**
     * Puts version 1 and the ticker id into the map that the generated base class reads.
     */
    constructor(tickerId: Int) : this(mapOf("version" to 1, "tickerId" to tickerId))

    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
