/*
 * Handles the "rename_step" AI function: deserialize decodes the JSON input into a
 * RenameStepAiFunctionRequest, then execute requires a current user, loads the step, checks that
 * the step's trade belongs to that user, and runs UpdateStepCmd with only the caption given. Each
 * failed check ends in error(), which throws an IllegalStateException with a German message, and
 * success returns a German confirmation text.
 */
package com.weldenor.trading.lot.business.ai.fct.step

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.execution.optional
import com.weldenor.trading.lot.business.cmd.step.UpdateStepCmd
import com.weldenor.trading.lot.business.entity.StepDB
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RenameStepAiFunction(
    context: AiContext,
) : AiFunction<RenameStepAiFunctionRequest, String>(context) {

    companion object {

        val logger: Logger = LoggerFactory.getLogger(RenameStepAiFunction::class.java)

    }

    override val name: String =
        "rename_step"

    override val description: String =
        "Bennent eine Adjustierung um."

    override suspend fun execute(
        request: RenameStepAiFunctionRequest,
    ): String {

        logger.info("AI: Benenne Adjustierung mit UUID '${request.uuidStep}' auf '${request.caption}' um")

        val cuser = context.getCurrentUser()
            ?: error("Kein aktueller Nutzer vorhanden.")

        // Both a non-numeric uuidStep such as "abc" (NumberFormatException from toLong) and a
        // missing row (the !! on null) end in the same not-found error.
        val step = runCatching {
            StepDB.findById(request.uuidStep.toLong())!!
        }.getOrElse {
            error("Adjustierung mit UUID '${request.uuidStep}' nicht gefunden")
        }

        // Renaming is only allowed when the step's trade belongs to the current user.
        if (step.trade.user != cuser) {
            error("Adjustierung mit UUID '${request.uuidStep}' gehört nicht dem aktuellen Nutzer")
        }

        val createdStep = UpdateStepCmd(
            step = step,
            caption = optional(request.caption),
        ).execute().step

        // The id reported is the one on the step returned by the command.
        return "Adjustierung mit UUID '${createdStep.id}' erfolgreich umbenannt in ${request.caption}"

    }

    override val requestClass: KClass<RenameStepAiFunctionRequest> get() =
        RenameStepAiFunctionRequest::class

    override fun deserialize(
        input: String,
    ): RenameStepAiFunctionRequest =
        aiSerializer.decodeFromString(
            RenameStepAiFunctionRequest.serializer(),
            input,
        )

}
