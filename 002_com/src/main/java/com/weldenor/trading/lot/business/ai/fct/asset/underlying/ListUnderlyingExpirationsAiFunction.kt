/*
 * Looks up an underlying by the symbol in the request and returns its option expiration dates. The
 * request is decoded from a string with the shared aiSerializer, and the date list is encoded back
 * to a string with it.
 */
package com.weldenor.trading.lot.business.ai.fct.asset.underlying

import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import kotlinx.datetime.LocalDate
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ListUnderlyingExpirationsAiFunction(context: AiContext) : AiFunction<ListUnderlyingExpirationsAiFunctionRequest, List<LocalDate>>(context) {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(ListUnderlyingExpirationsAiFunction::class.java)
    }

    override val name = "list_underlying_expirations"
    override val description = "Liefert Expirations für dieses Underlying"

    override suspend fun execute(request: ListUnderlyingExpirationsAiFunctionRequest): List<LocalDate> {
        logger.info("AI: Liste alle Expirations für ein Underlying mit Symbol '${request.symbol}' auf")
        // Any throwable from the lookup is replaced by an IllegalStateException that names the
        // symbol, so callers see a single exception type when a symbol cannot be resolved.
        val underlying = runCatching {
            Underlying.fromSymbol(request.symbol)
        }.getOrElse {
            throw IllegalStateException("Underlying mit diesem '${request.symbol} nicht gefunden")
        }
        // A failure while fetching expirations becomes a generic IllegalStateException, which
        // keeps it apart from the lookup failure above; an empty list is returned unchanged.
        return runCatching {
            underlying.getOptionExpirations()
        }.getOrElse {
            throw IllegalStateException("Fehler bei der Ausführung")
        }
    }

    override val requestClass = ListUnderlyingExpirationsAiFunctionRequest::class
    override fun deserialize(input: String) = aiSerializer.decodeFromString<ListUnderlyingExpirationsAiFunctionRequest>(input)
    override fun serialize(response: List<LocalDate>) = aiSerializer.encodeToString(response)
}
