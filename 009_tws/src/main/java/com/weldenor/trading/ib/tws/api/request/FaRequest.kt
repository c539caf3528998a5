package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedFaRequest

/**
 * TWS fordert die Finanzinformationen an.  Da es mehrere Datenätze gibt, die für die Konten von Financial Advisors verwaltet werden, geben Sie den anzufordernden Datentyp an und der Benutzer muss eine Erweiterungsanfrage für jede von ihm gewünschte Kennung stellen.
 *
 * @param faDataType Bestimmt den Datentyp, der mit Hilfe dieser Anwendung angefordert wird
 */
class FaRequest(values: Map<String, Any?>) : GeneratedFaRequest(values) {
    constructor(faDataType: Int) : this(mapOf("version" to 1, "faDataType" to faDataType))

    override val messageId: Int get() {
        return Parser.messageId
    }

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The API version must already be negotiated; a null here throws NullPointerException.
        val sv = state.apiVersion!!
        // Datentyp 2 (FA Profile) wird ab dieser Server-Version abgelehnt
        if(sv >= TwsApiVersion.MIN_SERVER_VER_FA_PROFILE_DESUPPORT.number && faDataType == 2)
            // error throws IllegalStateException, so the caller gets an exception instead of a
            // sent request.
            error("FA Profile wird ab Server-Version ${TwsApiVersion.MIN_SERVER_VER_FA_PROFILE_DESUPPORT.number} nicht mehr unterstützt")

        super.writeParameter(ostream, state)
    }

    object Parser : GeneratedParser()
}
