/*
 * Encodes and decodes the news bulletins request. writeParameter emits the version and then the
 * allMessages flag, and Parser.parseParameter reads them back in that order to rebuild the
 * request.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class ReqNewsBulletinsRequest(

    val version: Int = 1,

    val allMessages: Boolean,

) : TwsRequest {

    /**
     * Delegates to Parser so that writing and parsing share message id 12.
     */
    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // no server requirement checks are done
        ostream.writeInt(version)
        ostream.writeBoolean(allMessages)
    }

    override fun toString(): String {
        return "reqNewsBulletins(allMessages = $allMessages)"
    }

    object Parser : TwsRequest.Parser {

        override val messageId: Int get() = 12

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqNewsBulletinsRequest {
            // Must mirror writeParameter's order, version first and allMessages second, or the two
            // fields would be swapped.
            val version = istream.readIntNotNull()
            val allMessages = istream.readBooleanNotNull()
            return ReqNewsBulletinsRequest(version, allMessages)
        }

    }

}
