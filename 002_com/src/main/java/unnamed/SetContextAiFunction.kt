/*
 * Validates and stores which strategy, trade, step and trade part the current user's conversation
 * refers to, acting as a callable AI function. execute turns each optional id string into a Long,
 * loads the entry, checks ownership and parent links, then writes the selection into the shared
 * AiContext according to the change flags. Rejections come back as German message strings, not
 * exceptions; only a missing user throws. Every check runs before the first context setter, so a
 * rejected request leaves the context as it was.
 */
package unnamed

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.UserDB
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SetContextAiFunction(context: AiContext): AiFunction<SetContextAiFunctionRequest, String>(context) {

    override val name = "set_context"

    override val description = "Setzt den aktuellen Kontext, d.h. eine Zugriff auf die für den Nutzer aktuell in LOT ausgewählten Einträge, auf die sich das Gespräch bezieht"

    override suspend fun execute(request: SetContextAiFunctionRequest): String {

        // This is the only failure that escapes as an exception; every later problem is returned
        // as the function's text result.
        val user: UserDB = context.getCurrentUser() ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")

        val strategy = try {
            // Null and empty ids both mean no selection. A non-numeric id makes toLong throw
            // NumberFormatException, which the catch reports as not found, the same as any
            // exception from findById.
            if (request.uuidStrategy == null || request.uuidStrategy.isEmpty()) {
                null
            }
            else {
                StrategyDB.findById(request.uuidStrategy.toLong())
            }
        } catch (exception: Throwable) {
            return "Strategie mit UUID '${request.uuidStrategy} nicht gefunden"
        }

        val trade = try {
            if (request.uuidTrade == null || request.uuidTrade.isEmpty()) {
                null
            }
            else {
                TradeDB.findById(request.uuidTrade.toLong())
            }
        } catch (exception: Throwable) {
            return "Trade mit UUID '${request.uuidTrade} nicht gefunden"
        }

        val step = try {
            if (request.uuidStep == null || request.uuidStep.isEmpty()) {
                null
            }
            else {
                StepDB.findById(request.uuidStep.toLong())
            }
        } catch (exception: Throwable) {
            return "Adjustierung mit UUID '${request.uuidStep} nicht gefunden"
        }

        val part = try {
            if (request.uuidPart == null || request.uuidPart.isEmpty()) {
                null
            }
            else {
                PartDB.findById(request.uuidPart.toLong())
            }
        } catch (exception: Throwable) {
            return "Teil eines Trades mit UUID '${request.uuidPart} nicht gefunden"
        }

        // Only strategy and trade are compared with the user directly. A step or part is tied to
        // the user through its trade: with uuidStep "5" and an empty uuidTrade, trade is null
        // while step.trade is not, so the next check rejects it.
        if (strategy != null && strategy.user != user) {
            return "Strategie mit UUID '${request.uuidStrategy}' gehört nicht dem aktuellen Nutzer"
        }

        if (trade != null && trade.user != user) {
            return "Trade mit UUID '${request.uuidTrade}' gehört nicht dem aktuellen Nutzer"
        }

        if (step != null && step.trade != trade) {
            return "Adjusteriung mit UUID '${request.uuidStep}' gehört nicht zum Trade mit UUID '${request.uuidTrade}'"
        }

        if (part != null && part.trade != trade) {
            return "Teil eines Trades mit UUID '${request.uuidPart}' gehört nicht zum Trade mit UUID '${request.uuidTrade}'"
        }

        // These cross checks only apply when both related flags are set; for example, changeTrade
        // alone accepts a trade whose strategy differs from uuidStrategy.
        if (request.changeStrategy && request.changeTrade && trade != null && trade.strategy != strategy) {
            return "Der Trade mit UUID '${request.uuidTrade}' gehört nicht zur Strategie mit UUID '${request.uuidStrategy}'"
        }

        if (request.changeStrategy && request.changeStep && step != null && step.trade.strategy != strategy) {
            return "Die Adjustierung mit UUID '${request.uuidStep}' gehört nicht zur Strategie mit UUID '${request.uuidStrategy}'"
        }

        if (request.changeTrade && request.changeStep && step != null && step.trade != trade) {
            return "Die Adjustierung mit UUID '${request.uuidStep}' gehört nicht zum Trade mit UUID '${request.uuidTrade}'"
        }

        if (request.changeTrade && request.changePart && part != null && part.trade != trade) {
            return "Der Teil eines Trades mit UUID '${request.uuidPart}' gehört nicht zum Trade mit UUID '${request.uuidTrade}'"
        }

        if (request.changeStep && request.changePart && step != null && part != null && step.trade != part.trade) {
            return "Der Teil eines Trades mit UUID '${request.uuidPart}' gehört nicht zum gleichen Trade, wie der Adjustierung mit UUID '${request.uuidStep}'"
        }

        // Entries that do not belong to the newly selected parent are cleared
        if (request.changeStrategy) {
            // Children survive only if they hang under the new strategy: a step whose trade
            // belongs to strategy 3 is cleared when strategy 4 is selected.
            context.setStrategy(strategy)
            context.setTrade(if (trade?.strategy == strategy) trade else null)
            context.setStep(if (step?.trade?.strategy == strategy) step else null)
            context.setTradePart(if (part?.trade?.strategy == strategy) part else null)
        }

        if (request.changeTrade) {
            // The strategy is taken from the trade, so a null trade also clears the strategy.
            context.setStrategy(trade?.strategy)
            context.setTrade(trade)
            context.setStep(if (step?.trade == trade) step else null)
            context.setTradePart(if (part?.trade == trade) part else null)
        }

        // The four blocks run in order and each overwrites all four slots, so when several flags
        // are set the last true one decides; with changeTrade and changePart both true, the part's
        // trade and strategy win.
        if (request.changeStep) {
            context.setStrategy(step?.trade?.strategy)
            context.setTrade(step?.trade)
            context.setStep(if (step?.trade == trade) step else null)
            context.setTradePart(if (part?.trade == trade) part else null)
        }

        if (request.changePart) {
            context.setStrategy(part?.trade?.strategy)
            context.setTrade(part?.trade)
            context.setStep(if (step?.trade == trade) step else null)
            context.setTradePart(if (part?.trade == trade) part else null)
        }

        return "Erfolgreich gesetzt"
    }

    override val requestClass: KClass<SetContextAiFunctionRequest>
        get() = SetContextAiFunctionRequest::class

    /**
     * requestClass and this decoder must name the same request type, since both describe the input
     * that execute receives.
     */
    override fun deserialize(input: String): SetContextAiFunctionRequest {
        return aiSerializer.decodeFromString(SetContextAiFunctionRequest.serializer(), input)
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SetContextAiFunction::class.java)
    }
}
