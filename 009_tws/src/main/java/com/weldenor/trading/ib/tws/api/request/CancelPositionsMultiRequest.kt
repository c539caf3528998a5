package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelPositionsMultiRequest

/**
 * Cancels previous position subscription request made via reqPositionsMulti
 *
 * @param requestId Der Request-Identifizierer, der mithilfe einer vorherigen Anfrage nach Mehrfachpositionen vergeben wurde. Wird verwendet, um die entsprechende Anfrage zur Auswertung in der anrufenden Anwendung zu kümmern
 */
class CancelPositionsMultiRequest(values: Map<String, Any?>) : GeneratedCancelPositionsMultiRequest(values) {
    /**
     * Builds the field map with message version 1; the generated superclass reads "version" and
     * "requestId" from this map by those exact keys.
     */
    constructor(requestId: Int) : this(mapOf("version" to 1, "requestId" to requestId))

    /**
     * The id comes from the nested Parser object, so encoding and parsing share one message id.
     */
    override val messageId: Int get() {
        return Parser.messageId
    }

    object Parser : GeneratedParser()
}
