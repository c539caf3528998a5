/*
 * Map-backed response type that takes its message id from its nested parser object.
 */
package com.weldenor.trading.ib.tws.api.response

import generated.com.xorrus.trading.ib.tws.api.response.GeneratedAccountDownloadEndResponse

class AccountDownloadEndResponse(values: Map<String, Any?>): GeneratedAccountDownloadEndResponse(values) {
    /**
     * Builds the values map with version fixed at 1.
     */
    constructor(accountName: String):this(mapOf("version" to 1,
            "accountName" to accountName))

    override val messageId: Int
        get() = Parser.messageId

    object Parser: GeneratedParser()
}
