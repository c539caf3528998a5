/*
 * Lets the AI create a trade for the current user under one of their strategies. deserialize
 * decodes the input string into a CreateTradeAiFunctionRequest with aiSerializer. execute then
 * resolves the user from the context, loads the strategy by its numeric id, checks ownership and
 * runs CreateTradeCmd. Lookup and ownership failures raise IllegalStateException with a German
 * message, and success returns a message naming the new trade's id.
 */
package com.weldenor.trading.lot.business.ai.fct.trade

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.trade.CreateTradeCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.UserDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CreateTradeAiFunction(
    context: AiContext,
) : AiFunction<CreateTradeAiFunctionRequest, String>(context) {

    override val name = "create_trade"
    override val description = "Legt einen neuen Trade an."
    override val requestClass = CreateTradeAiFunctionRequest::class

    override fun deserialize(input: String): CreateTradeAiFunctionRequest {
        return aiSerializer.decodeFromString<CreateTradeAiFunctionRequest>(input)
    }

    override suspend fun execute(request: CreateTradeAiFunctionRequest): String {
        logger.info("AI: Lege neuen Trade an")

        // A missing current user aborts the call before any database lookup.
        val cuser: UserDB =
            context.getCurrentUser()
                ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")

        // uuidStrategy is parsed as a Long id, so "42" loads strategy 42, while "abc" throws in
        // toLong and a missing row fails on !!; both reach the catch and become the same not-found
        // error.
        val strategy = try {
            StrategyDB.findById(request.uuidStrategy.toLong())!!
        } catch (_: Throwable) {
            throw IllegalStateException("Strategie mit UUID '${request.uuidStrategy} nicht gefunden")
        }

        // Compares the strategy's user entity with the context user; on a mismatch the call throws
        // and nothing is created.
        if (strategy.user != cuser) {
            throw IllegalStateException("Strategie mit UUID '${request.uuidStrategy}' gehört nicht dem aktuellen Nutzer")
        }

        val cmd = CreateTradeCmd(cuser, strategy)
        val result = cmd.execute()

        // The id reported here is the new trade's database id, taken from the command result.
        return "Trade mit UUID '${result.trade.id}' erfolgreich angelegt"
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(CreateTradeAiFunction::class.java)
    }
}
