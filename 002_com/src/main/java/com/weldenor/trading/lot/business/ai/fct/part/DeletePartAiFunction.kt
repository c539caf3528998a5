package com.weldenor.trading.lot.business.ai.fct.part

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.part.DeletePartsCmd
import com.weldenor.trading.lot.business.entity.query.QPartDB
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

class DeletePartAiFunction(context: AiContext) : AiFunction<DeletePartAiFunctionRequest, String>(context) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DeletePartAiFunction::class.java)
    }

    override val name = "delete_part"
    override val description = "Löscht einen Teil eines Trades."

    override suspend fun  execute(request: DeletePartAiFunctionRequest): String{
        logger.info("AI: Lösche Teil eines Trades mit UUID '${request.uuidStep}'")
        val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
        // A malformed uuid and a uuid with no row both surface as the same IllegalStateException.
        // The catch wraps the parse and the null assertion and drops the cause.
        val part = try { QPartDB().uuid.eq(Uuid.parse(request.uuidStep)).findOne()!!} catch (t: Throwable) {
            throw IllegalStateException("Teil mit UUID '${request.uuidStep} nicht gefunden")
        }

        // The command runs only after the lookup and the ownership check succeeded, so an unknown id
        // or a part of another user's trade never reaches it.
        check(part.getTrade().user == cuser) { "Teil mit UUID '${request.uuidStep}' gehört nicht dem aktuellen Nutzer" }
        DeletePartsCmd(part).execute()

        return "Teil mit UUID '${request.uuidStep}' erfolgreich gelöscht."

    }

    override val requestClass: KClass<DeletePartAiFunctionRequest>
        get() = DeletePartAiFunctionRequest::class

    override fun deserialize(input: String): DeletePartAiFunctionRequest {
        return aiSerializer.decodeFromString(DeletePartAiFunctionRequest.serializer(), input)
    }

}
