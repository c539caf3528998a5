/*
 * Lets the AI delete one trade of the current user by id. After deserialize decodes the request,
 * execute logs the id, resolves the current user, loads the trade, rejects trades owned by another
 * user and runs DeleteTradesCmd on it. Lookup and ownership failures raise IllegalStateException,
 * and success echoes the requested id in a confirmation.
 */
package com.weldenor.trading.lot.business.ai.fct.trade

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.trade.DeleteTradesCmd
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.UserDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DeleteTradeAiFunction(
    context: AiContext,
) : AiFunction<DeleteTradeAiFunctionRequest, String>(context) {

    override val name = "delete_trade"
    override val description = "Löscht den Trade mit dieser UUID"
    override val requestClass = DeleteTradeAiFunctionRequest::class

    override fun deserialize(input: String): DeleteTradeAiFunctionRequest {
        return aiSerializer.decodeFromString<DeleteTradeAiFunctionRequest>(input)
    }

    override suspend fun execute(request: DeleteTradeAiFunctionRequest): String {
        // Logging happens before any validation, so rejected or unknown ids are logged too.
        logger.info("AI: Lösche Trade mit UUID '${request.uuidTrade}'")

        val cuser: UserDB =
            context.getCurrentUser()
                ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")

        // "7" loads trade 7, while non-numeric text (toLong) or a missing row (!!) both end as the
        // same not-found IllegalStateException.
        val trade = try {
            TradeDB.findById(request.uuidTrade.toLong())!!
        } catch (_: Throwable) {
            throw IllegalStateException("Trade mit UUID '${request.uuidTrade} nicht gefunden")
        }

        // Checking ownership before building the command ensures that no other user's trade
        // reaches DeleteTradesCmd through this function.
        if (trade.user != cuser) {
            throw IllegalStateException("Trade mit UUID '${request.uuidTrade}' gehört nicht dem aktuellen Nutzer")
        }

        val cmd = DeleteTradesCmd(trade)
        cmd.execute()

        // Echoes the requested string rather than reading the trade again after deletion.
        return "Trade mit UUID '${request.uuidTrade}' erfolgreich gelöscht."
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeleteTradeAiFunction::class.java)
    }
}
