package com.weldenor.trading.ib.tws.api.request

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedCancelOrderRequest

@GenerateFields
/**
 * def version: Int = 1,
 * def id: Int,
* def manualOrderCancelTime: String = null,
* def extOperator: String = null,
* def externalUserId: String = null,
* def m_manualOrderIndicator: Int = null,
 */
class CancelOrderRequest(
    values: Map<String, Any?>,
) : GeneratedCancelOrderRequest(values) {

    /**
     * Only id is required; the four optional fields default to null and are still put into the map
     * as explicit null entries, so every key is always present. The m_ prefixed name is kept as
     * the map key verbatim.
     */
    constructor(
        id: Int,
        manualOrderCancelTime: String? = null,
        extOperator: String? = null,
        externalUserId: String? = null,
        m_manualOrderIndicator: Int? = null,
    ) : this(
        mapOf(
            "version" to 1,
            "id" to id,
            "manualOrderCancelTime" to manualOrderCancelTime,
            "extOperator" to extOperator,
            "externalUserId" to externalUserId,
            "m_manualOrderIndicator" to m_manualOrderIndicator,
        )
    )

    /**
     * Message id is shared with the nested Parser so both sides agree.
     */
    override val messageId get() = Parser.messageId
    object Parser : GeneratedCancelOrderRequest.GeneratedParser()
}
