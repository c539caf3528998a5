package com.weldenor.trading.lot.business.ai.fct.part

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.step.DeleteStepsCmd
import com.weldenor.trading.lot.business.entity.StepDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class DeletePartAiFunction(context: AiContext) : AiFunction<DeletePartAiFunctionRequest, String>(context) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeletePartAiFunction::class.java)
    }

    override val name = "delete_part"
    override val description = "Löscht einen Teil eines Trades."

    override suspend fun  execute(request: DeletePartAiFunctionRequest): String{
        logger.info("AI: Lösche Teil eines Trades mit UUID '${request.uuidStep}'")
        val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
        // A non-numeric id and an id with no row both surface as the same IllegalStateException.
        // The catch wraps the parse and the null assertion and drops the cause.
        val step = try { StepDB.findById(request.uuidStep.toLong())!!} catch (t: Throwable) {
            throw IllegalStateException("Adjustierung mit UUID '${request.uuidStep} nicht gefunden")
        }

        // The command runs only after the lookup and the ownership check succeeded, so an unknown id
        // or a step of another user's trade never reaches it.
        check(step.trade.user == cuser) { "Adjustierung mit UUID '${request.uuidStep}' gehört nicht dem aktuellen Nutzer" }
        DeleteStepsCmd(step).execute()

        return "Adjustierung mit UUID '${request.uuidStep}' erfolgreich gelöscht."

    }

    override val requestClass: KClass<DeletePartAiFunctionRequest>
        get() = DeletePartAiFunctionRequest::class

    override fun deserialize(input: String): DeletePartAiFunctionRequest {
        return aiSerializer.decodeFromString(DeletePartAiFunctionRequest.serializer(), input)
    }

}
