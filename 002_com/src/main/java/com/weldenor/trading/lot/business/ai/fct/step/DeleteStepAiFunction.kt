/*
 * Exposes step deletion as an AI-callable function: deserialize decodes the JSON input into a
 * request, then execute resolves the current user, loads the step by its id, verifies ownership
 * and runs DeleteStepsCmd. Failures are thrown as exceptions; success returns a confirmation
 * string.
 */
package com.weldenor.trading.lot.business.ai.fct.step

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.step.DeleteStepsCmd
import com.weldenor.trading.lot.business.entity.StepDB
import kotlinx.serialization.decodeFromString
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class DeleteStepAiFunction(context: AiContext) :
    AiFunction<DeleteStepAiFunctionRequest, String>(context) {


    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeleteStepAiFunction::class.java)
    }

    override val name: String = "delete_step"
    override val description: String = "Löscht eine Adjustierung."

    override suspend fun execute(request: DeleteStepAiFunctionRequest): String {
        logger.info("AI: Lösche Adjustierung mit UUID '${request.uuidStep}'")
        val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
        val step = try {
            // uuidStep goes through toLong, so non-numeric input throws NumberFormatException, and
            // a missing step fails on !!; both are caught below and rethrown as not found.
            StepDB.findById(request.uuidStep.toLong())!!
        } catch (th: Throwable) {
            throw IllegalStateException("Adjustierung mit UUID '${request.uuidStep} nicht gefunden")
        }
        // The step's trade must belong to the current user, otherwise check throws before anything
        // is deleted.
        check(step.trade.user == cuser) { "Adjustierung mit UUID '${request.uuidStep}' gehört nicht dem aktuellen Nutzer" }
        DeleteStepsCmd(step).execute()
        return "Adjustierung mit UUID '${request.uuidStep}' erfolgreich gelöscht."
    }

    override val requestClass: KClass<DeleteStepAiFunctionRequest> = DeleteStepAiFunctionRequest::class

    override fun deserialize(input: String): DeleteStepAiFunctionRequest =
        aiSerializer.decodeFromString<DeleteStepAiFunctionRequest>(input)
}
