/*
 * Looks up an underlying by the symbol in the request and returns the names of its option trading
 * classes. Input strings are decoded into the request, and the resulting list is encoded back to a
 * string, both through the shared aiSerializer.
 */
package com.weldenor.trading.lot.business.ai.fct.asset.underlying

import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ListUnderlyingTradingClassesAiFunction(context: AiContext) : AiFunction<ListUnderlyingTradingClassesAiFunctionRequest, List<String>>(context) {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(ListUnderlyingTradingClassesAiFunction::class.java)
    }

    override val name = "list_underlying_trading_classes"
    override val description = "Liefert alle Tradingklassen für dieses Underlying"

    override suspend fun execute(request: ListUnderlyingTradingClassesAiFunctionRequest): List<String> {
        logger.info("AI: Liste alle Tradingklassen für ein Underlying mit Symbol '${request.symbol}' auf")
        // Any throwable from the symbol lookup is swapped for an IllegalStateException that
        // carries the symbol, so an unresolvable symbol always surfaces as that type.
        val underlying = runCatching {
            Underlying.fromSymbol(request.symbol)
        }.getOrElse {
            throw IllegalStateException("Underlying mit diesem '${request.symbol} nicht gefunden")
        }
        // Errors while fetching the trading classes become a generic IllegalStateException, which
        // separates them from lookup errors; an empty result is passed through as is.
        return runCatching {
            underlying.getOptionTradingClasses()
        }.getOrElse {
            throw IllegalStateException("Fehler bei der Ausführung")
        }
    }

    override val requestClass = ListUnderlyingTradingClassesAiFunctionRequest::class
    override fun deserialize(input: String) = aiSerializer.decodeFromString<ListUnderlyingTradingClassesAiFunctionRequest>(input)
    override fun serialize(response: List<String>) = aiSerializer.encodeToString(response)
}
