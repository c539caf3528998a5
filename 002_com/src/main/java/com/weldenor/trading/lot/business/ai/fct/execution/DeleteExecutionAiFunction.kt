/*
 * Deletes one execution for the AI. The request's uuidExecution is read as a Long and looked up in
 * ExecutionDB, then checked against the current user and removed with DeleteExecutionsCmd. On
 * success it returns a confirmation text. A missing user, an unknown or non-numeric id, or an
 * execution owned by someone else ends in an exception.
 */
package com.weldenor.trading.lot.business.ai.fct.execution

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.execution.DeleteExecutionsCmd
import com.weldenor.trading.lot.business.entity.ExecutionDB
import kotlinx.serialization.decodeFromString
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DeleteExecutionAiFunction(
    context: AiContext
) : AiFunction<DeleteExecutionAiFunctionRequest, String>(context) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeleteExecutionAiFunction::class.java)
    }

    override val name: String get() = "delete_execution"
    override val description: String get() = "Löscht eine Ausführung."
    override val requestClass: KClass<DeleteExecutionAiFunctionRequest> get() = DeleteExecutionAiFunctionRequest::class

    override fun deserialize(input: String): DeleteExecutionAiFunctionRequest =
        aiSerializer.decodeFromString<DeleteExecutionAiFunctionRequest>(input)

    override suspend fun execute(request: DeleteExecutionAiFunctionRequest): String {
        logger.info("AI: Lösche Ausführung mit UUID '${request.uuidExecution}'")
        val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
        // runCatching turns a non-numeric id (toLong fails, e.g. "abc") and a missing row (!! on
        // null) into null, so both end in the "nicht gefunden" error.
        return runCatching {
            ExecutionDB.findById(request.uuidExecution.toLong())!!
        }.getOrNull()
            ?.let {
                // The ownership check runs before the delete, so a mismatch throws
                // IllegalStateException and nothing is removed.
                check(it.trade.user == cuser) { "Ausführung mit UUID '${request.uuidExecution}' gehört nicht dem aktuellen Nutzer" }
                DeleteExecutionsCmd(arrayOf(it)).execute()
                "Ausführung mit UUID '${request.uuidExecution}' erfolgreich gelöscht."
            }
            ?: error("Ausführung mit UUID '${request.uuidExecution} nicht gefunden")
    }

}
