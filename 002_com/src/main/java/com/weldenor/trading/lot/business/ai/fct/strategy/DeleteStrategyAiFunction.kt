/*
 * Exposes strategy deletion as a function named delete_strategy. execute resolves the current
 * user, looks up the strategy by the request's id and refuses when it belongs to another user.
 * Only then does it run DeleteStrategyCmd on that one strategy and return a German confirmation
 * string.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.strategy.DeleteStrategyCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DeleteStrategyAiFunction(context: AiContext) :
    AiFunction<DeleteStrategyAiFunctionRequest, String>(context)
{

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeleteStrategyAiFunction::class.java)
    }

    override val name: String
        get() = "delete_strategy"

    override val description: String
        get() = "Löscht die Strategie mit dieser UUID"

    override suspend fun execute(request: DeleteStrategyAiFunctionRequest): String {
        logger.info("AI: Lösche Strategie mit UUID '${request.uuidStrategy}'")

        val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")

        // Every failure in this block becomes one not-found IllegalStateException: a non-numeric
        // id such as "abc", a null result from findById, or a lookup exception. An id of "42"
        // looks up record 42.
        val strategy = try {
            StrategyDB.findById(request.uuidStrategy.toLong())!!
        }
        catch (e: Throwable) {
            error("Strategie mit UUID '${request.uuidStrategy} nicht gefunden")
        }

        // The ownership check runs before deletion, so another user's strategy is never passed to
        // DeleteStrategyCmd.
        check(strategy.user == cuser) {"Strategie mit UUID '${request.uuidStrategy}' gehört nicht dem aktuellen Nutzer"}

        DeleteStrategyCmd(listOf(strategy)).execute()
        return "Strategie mit UUID '${request.uuidStrategy}' erfolgreich gelöscht."
    }

    override val requestClass: KClass<DeleteStrategyAiFunctionRequest>
        get() = DeleteStrategyAiFunctionRequest::class

    override fun deserialize(input: String): DeleteStrategyAiFunctionRequest {
        return aiSerializer.decodeFromString(DeleteStrategyAiFunctionRequest.serializer(), input)
    }

}
