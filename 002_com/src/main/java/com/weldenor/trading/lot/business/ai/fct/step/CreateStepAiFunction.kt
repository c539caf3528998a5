/*
 * Lets the AI add a new adjustment step to a trade. execute gets the current user, loads the trade
 * by its numeric id and checks that the user owns it. Only then does it run CreateStepCmd, and it
 * returns a German confirmation text with the new step's id.
 */
package com.weldenor.trading.lot.business.ai.fct.step

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.step.CreateStepCmd
import com.weldenor.trading.lot.business.entity.TradeDB
import kotlinx.serialization.decodeFromString
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class CreateStepAiFunction(context: AiContext) :
    AiFunction<CreateStepAiFunctionRequest, String>(context) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(CreateStepAiFunction::class.java)
    }

    override val name: String = "create_step"
    override val description: String = "Legt eine neue Adjustierung innerhalb dieses Trades an."

    override suspend fun execute(request: CreateStepAiFunctionRequest): String {
        logger.info("AI: Erstelle neue Adjustierung")
        val cuser = context.getCurrentUser() ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")
        // Both a non-numeric id (toLong fails) and a missing trade (the !! on null) end up in this
        // catch, so each is reported as the same not-found error.
        val trade = try {
            TradeDB.findById(request.uuiTrade.toLong())!!
        } catch (th: Throwable) {
            throw IllegalStateException("Trade mit UUID '${request.uuiTrade} nicht gefunden")
        }
        // The ownership check runs before CreateStepCmd, so no step is created on another user's
        // trade.
        if (trade.user != cuser) throw IllegalStateException("Trade mit UUID '${request.uuiTrade}' gehört nicht dem aktuellen Nutzer")

        val result = CreateStepCmd(trade).execute().step
        return "Adjustierung mit UUID '${result.id}' erfolgreich angelegt"
    }

    /**
     * Turns the raw argument string into the request using the shared aiSerializer.
     */
    override fun deserialize(input: String): CreateStepAiFunctionRequest =
        aiSerializer.decodeFromString<CreateStepAiFunctionRequest>(input)

    override val requestClass: KClass<CreateStepAiFunctionRequest> = CreateStepAiFunctionRequest::class
}
