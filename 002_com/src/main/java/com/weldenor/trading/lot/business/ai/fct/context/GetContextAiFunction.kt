/*
 * Gives an AI caller the strategy, trade, step and trade part that the user currently has
 * selected, combined into one response. execute reads each selection from the shared AiContext and
 * maps the present ones with toAi. serialize then encodes the response as text with aiSerializer.
 * The function takes no input.
 */
package com.weldenor.trading.lot.business.ai.fct.context

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.entity.toAi
import com.weldenor.trading.lot.business.ai.fct.AiFunctionWithoutInput
import kotlinx.serialization.encodeToString
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GetContextAiFunction(context: AiContext) : AiFunctionWithoutInput<GetContextAiCmdResponse>(context) {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(GetContextAiFunction::class.java)
    }

    override val name: String
        get() = "get_context"

    override val description: String
        get() = "Liefert den aktuellen Kontext, d.h. eine Zugriff auf die für den Nutzer aktuell in LOT ausgewählten Einträge, auf die sich das Gespräch bezieht"

    /**
     * Each context getter may return null. The safe call keeps that slot null instead of failing,
     * so a partial selection, such as a trade without a step, still yields a response.
     */
    override suspend fun execute(request: Unit): GetContextAiCmdResponse {
        val strategy = this.context.getStrategy()?.toAi()
        val trade = this.context.getTrade()?.toAi()
        val step = this.context.getStep()?.toAi()
        val part = this.context.getTradePart()?.toAi()

        return GetContextAiCmdResponse(strategy, trade, step, part)
    }

    override fun serialize(response: GetContextAiCmdResponse): String {
        return aiSerializer.encodeToString(response)
    }
}
