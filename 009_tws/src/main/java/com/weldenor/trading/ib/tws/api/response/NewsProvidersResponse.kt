/*
 * Represents message 85, a list of news providers, each a code and a name. Parser reads a count
 * followed by that many code/name string pairs. writeParameter writes the same layout, so the two
 * sides stay symmetric.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class NewsProvidersResponse(
    val providers: List<NewsProvider>
) : TwsResponse {
    object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 85

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): NewsProvidersResponse {
            // A count of zero, or a negative count, gives an empty range and so an empty list.
            val providerCount = istream.readIntNotNull()
            // The map lambda runs once per index in order, reading each provider's code before its
            // name.
            val providers = (0 until providerCount).map {
                NewsProvider(
                    providerCode = istream.readStringNotNull(),
                    providerName = istream.readStringNotNull()
                )
            }
            return NewsProvidersResponse(providers = providers)
        }
    }

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The size goes first so that Parser knows how many pairs follow.
        ostream.writeInt(providers.size)
        for (provider in providers) {
            ostream.writeString(provider.providerCode)
            ostream.writeString(provider.providerName)
        }
    }

    data class NewsProvider(
        val providerCode: String,
        val providerName: String
    )

    override fun toString(): String {
        /**
         * joinToString separates entries with ", ", so two providers render as "(...), (...)".
         */
        val t = providers.joinToString { provider ->
            "(providerCode = ${provider.providerCode.toSourceCode()}, providerName = ${provider.providerName.toSourceCode()})"
        }
        return "newsProviders(providers = [$t])"
    }
}
