/*
 * Exposes strategy creation as a function named create_strategy. A textual request is decoded into
 * CreateStrategyAiFunctionRequest, and execute runs CreateStrategyCmd for the current user with
 * the given bezeichnung. The caller gets back a German confirmation string containing the new
 * strategy's id.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.strategy.CreateStrategyCmd
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CreateStrategyAiFunction(context: AiContext) :
    AiFunction<CreateStrategyAiFunctionRequest, String>(context)
{

    companion object {
        val logger: Logger = LoggerFactory.getLogger(CreateStrategyAiFunction::class.java)
    }

    override val name: String
        get() = "create_strategy"

    override val description: String
        get() = "Legt eine neue Strategie an."

    override suspend fun execute(request: CreateStrategyAiFunctionRequest): String {
        logger.info("AI: Lege neue Strategie mit Bezeichnung '${request.bezeichnung}' an")
        // Without a current user, error throws IllegalStateException before any command runs, so
        // nothing is created.
        val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
        val result = CreateStrategyCmd(cuser, request.bezeichnung).execute().strategy
        return "Strategie mit UUID '${result.id}' erfolgreich angelegt"
    }

    override val requestClass: KClass<CreateStrategyAiFunctionRequest>
        get() = CreateStrategyAiFunctionRequest::class

    /**
     * Decodes with aiSerializer and the generated serializer, so input lacking bezeichnung fails
     * here, before execute is reached.
     */
    override fun deserialize(input: String): CreateStrategyAiFunctionRequest {
        return aiSerializer.decodeFromString(CreateStrategyAiFunctionRequest.serializer(), input)
    }

}
