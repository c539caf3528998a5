/*
 * Lets an AI caller list the current user's trades. Request JSON is decoded by deserialize,
 * execute queries trades owned by the context's current user and may drop archived ones, and
 * serialize encodes the resulting TradeAI list back to JSON with the shared aiSerializer.
 */
package com.weldenor.trading.lot.business.ai.fct.trade

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.entity.TradeAI
import com.weldenor.trading.lot.business.ai.entity.toAi
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ListTradesAiFunction(context: AiContext) :
    AiFunction<ListTradesAiFunctionRequest, List<TradeAI>>(context) {

    override val name: String get() = "list_trades"

    override val description: String get() = "Listet alle Trades auf."

    override suspend fun execute(request: ListTradesAiFunctionRequest): List<TradeAI> {
        logger.info("AI: Liste alle Trades auf")

        // Without a current user the call throws IllegalStateException, so no query runs.
        val cuser = context.getCurrentUser() ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")
        val query = QTradeDB().user.eq(cuser).let {
            // Archived trades are excluded unless the request sets onlyNotArchived to false.
            if(request.onlyNotArchived) {
                it.archived.isFalse()
            } else {
                it
            }
        }
        // Each matching row is converted with toAi. No matches yield an empty list, not an error.
        return query.findList().map { toAi(it) }
    }

    override val requestClass get() = ListTradesAiFunctionRequest::class

    override fun deserialize(input: String): ListTradesAiFunctionRequest = aiSerializer.decodeFromString(input)
    override fun serialize(response: List<TradeAI>): String = aiSerializer.encodeToString(response)

    companion object {

        val logger: Logger = LoggerFactory.getLogger(ListTradesAiFunction::class.java)
    }
}
