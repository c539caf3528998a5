/*
 * Lets an AI caller plan an execution on one of the current user's trades. deserialize turns the
 * input text into a request. execute then resolves the symbol and the trade, step and part ids,
 * and checks that the user owns the trade and that the step and part belong to it. It parses the
 * size and runs CreateExecutionCmd with state PLANED, then returns a confirmation text. Every
 * rejected input ends in an IllegalStateException with a German message.
 */
package com.weldenor.trading.lot.business.ai.fct.execution

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.cmd.execution.CreateExecutionCmd
import com.weldenor.trading.lot.business.entity.ExecutionState
import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.TradeDB
import kotlinx.serialization.decodeFromString
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CreateExecutionAiFunction(context: AiContext) :
    AiFunction<CreateExecutionAiFunctionRequest, String>(context) {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(CreateExecutionAiFunction::class.java)
    }

    override val name: String
        get() = "create_execution"

    override val description: String
        get() = "Plant eine Ausführung."

    override val requestClass: KClass<CreateExecutionAiFunctionRequest>
        get() = CreateExecutionAiFunctionRequest::class

    /**
     * Malformed input is not caught here, so any decoding exception from the serializer propagates
     * to the caller.
     */
    override fun deserialize(input: String): CreateExecutionAiFunctionRequest {
        return aiSerializer.decodeFromString<CreateExecutionAiFunctionRequest>(input)
    }

    override suspend fun execute(request: CreateExecutionAiFunctionRequest): String {
        logger.info("AI: Erstelle eine Ausführung")

        // Without a current user there is no owner to check against, so the function stops before
        // any lookup.
        val cuser = this.context.getCurrentUser() ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")
        val contract = runCatching { Contract.fromSymbol(request.symbol) }
            .getOrElse { throw IllegalStateException("Asset mit diesem Symbol '${request.symbol} nicht gefunden") }
        // The !! turns a missing row into an exception. runCatching therefore maps both a
        // non-numeric id and an unknown id to the same message: "abc" fails in toLong, and "999"
        // without a row fails at !!.
        val trade = runCatching { TradeDB.findById(request.uuiTrade.toLong())!! }
            .getOrElse { throw IllegalStateException("Trade mit UUID '${request.uuiTrade} nicht gefunden") }
        // A null step id yields null without a lookup. Only an id that is given but cannot be
        // parsed or found fails; the part below follows the same rule.
        val step = runCatching { request.uuidStep?.let { StepDB.findById(it.toLong())!! } }
            .getOrElse { throw IllegalStateException("Adjustierung mit UUID '${request.uuidStep} nicht gefunden") }
        val part = runCatching { request.uuidPart?.let { PartDB.findById(it.toLong())!! } }
            .getOrElse {
                throw IllegalStateException("Teil eines Trades mit UUID '${request.uuidPart} nicht gefunden")
            }

        // Ownership is checked only after all lookups. An unknown step id is therefore reported as
        // not found even when the trade belongs to another user.
        if (trade.user != cuser) {
            throw IllegalStateException("Trade mit UUID '${request.uuiTrade}' gehört nicht dem aktuellen Nutzer")
        }

        // The optional step and part are checked only when given. Each must reference the same
        // trade, so one execution never links entities of different trades.
        if (step != null && step.trade != trade) {
            throw IllegalStateException("Adjustierung mit UUID '${request.uuidStep}' gehört nicht zu dem Trade mit UUID '${request.uuiTrade}'")
        }

        if (part != null && part.trade != trade) {
            throw IllegalStateException("Teil eines Trades mit UUID '${request.uuidPart}' gehört nicht zu dem Trade mit UUID '${request.uuiTrade}'")
        }

        // The size is parsed last, so an invalid size is reported only after all id and ownership
        // checks pass.
        val size = runCatching { request.size.toXBigNum() }
            .getOrElse { throw IllegalStateException("Keine gültige Anzahl.") }

        val cmd = CreateExecutionCmd(
            contract = contract,
            trade = trade,
            size = size,
            state = ExecutionState.PLANED,
            step = step,
            part = part
        )

        // Only the new execution's id reaches the caller, embedded in plain text rather than
        // serialized as JSON.
        val result = cmd.execute().execution

        return "Geplante Ausführung mit UUID '${result.id}' erfolgreich angelegt"
    }
}
