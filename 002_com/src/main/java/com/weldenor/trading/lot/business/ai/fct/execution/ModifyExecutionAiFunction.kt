/*
 * Exposes modify_execution as an AI-callable operation: deserialize decodes the model's JSON
 * arguments with aiSerializer, and execute turns uuidExecution into a Long and loads the
 * ExecutionDB row with that id. If the lookup fails, the call ends with an IllegalStateException;
 * otherwise execute returns an empty string.
 */
package com.weldenor.trading.lot.business.ai.fct.execution

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.entity.ExecutionDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class ModifyExecutionAiFunction(context: AiContext) : AiFunction<ModifyExecutionAiFunctionRequest, String>(context) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(ModifyExecutionAiFunction::class.java)
    }

    override val name = "modify_execution"
    override val description = "Bearbeitet eine Ausführung"

    override suspend fun  execute(request: ModifyExecutionAiFunctionRequest): String{
        logger.info("AI: Lösche Ausführung mit UUID '${request.uuidExecution}'")
        // A non-numeric uuidExecution (NumberFormatException from toLong) and a missing row (from
        // the null assertion) both reach the catch and become the same exception, and the cause is
        // dropped.
        val step = try { ExecutionDB.findById(request.uuidExecution.toLong())!!} catch (t: Throwable) {
            throw IllegalStateException("Ausführung mit UUID '${request.uuidExecution} nicht gefunden")
        }

        return ""

    }

    override val requestClass: KClass<ModifyExecutionAiFunctionRequest>
        get() = ModifyExecutionAiFunctionRequest::class

    override fun deserialize(input: String): ModifyExecutionAiFunctionRequest {
        return aiSerializer.decodeFromString(ModifyExecutionAiFunctionRequest.serializer(), input)
    }

}
