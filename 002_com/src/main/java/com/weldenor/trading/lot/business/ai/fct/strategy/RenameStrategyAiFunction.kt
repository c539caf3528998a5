/*
 * Lets the AI layer rename a strategy. deserialize turns the JSON input into a request. execute
 * then reads the current user and loads the strategy by its numeric id. It checks that the current
 * user owns the strategy and applies the new caption through UpdateStrategyCmd. Each failure is
 * raised with error(), and success returns a confirmation text.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.execution.optional
import com.weldenor.trading.lot.business.cmd.strategy.UpdateStrategyCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.UserDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class RenameStrategyAiFunction(context: AiContext) :
    AiFunction<RenameStrategyAiFunctionRequest, String>(context) {

    override val name: String
        get() = "rename_strategy"

    override val description: String
        get() = "Benennt eine Strategie um"

    override suspend fun execute(request: RenameStrategyAiFunctionRequest): String {
        logger.info("AI: Benenne Strategie mit UUID '${request.uuidStrategy}' auf '${request.caption}' um")
        val cuser: UserDB = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
        val strategy = try {
            // uuidStrategy must hold a numeric id. A non-numeric string throws in toLong, and a
            // missing row throws at the !! check. The catch below turns both cases into the same
            // "not found" error.
            StrategyDB.findById(request.uuidStrategy.toLong())!!
        } catch (_: Throwable) {
            error("Strategie mit UUID '${request.uuidStrategy} nicht gefunden")
        }
        // This stops a user from renaming a strategy that belongs to another user.
        if (strategy.user != cuser) {
            error("Strategie mit UUID '${request.uuidStrategy}' gehört nicht dem aktuellen Nutzer")
        }
        // Only the caption is handed to the command, wrapped in optional.
        val result = UpdateStrategyCmd(strategy, optional(request.caption)).execute().strategy
        return "Strategie mit UUID '${result.id}' erfolgreich umbenannt in ${request.caption}"
    }

    override val requestClass: KClass<RenameStrategyAiFunctionRequest>
        get() = RenameStrategyAiFunctionRequest::class

    override fun deserialize(input: String): RenameStrategyAiFunctionRequest {
        return aiSerializer.decodeFromString(
            RenameStrategyAiFunctionRequest.serializer(),
            input,
        )
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(RenameStrategyAiFunction::class.java)
    }
}
