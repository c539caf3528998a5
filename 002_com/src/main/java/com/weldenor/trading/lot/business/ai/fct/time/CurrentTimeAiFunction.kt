/*
 * Exposes the current time as the input-less function current_time: execute logs the German
 * description and returns now().toString(), so the format follows whatever type now() returns.
 */
package com.weldenor.trading.lot.business.ai.fct.time

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.fct.AiFunctionWithoutInput
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CurrentTimeAiFunction(
    context: AiContext,
) : AiFunctionWithoutInput<String>(context) {

    override val name = "current_time"
    override val description = "Liefert die aktuelle Uhrzeit als ISO-Timestampt"

    override suspend fun execute(request: Unit): String {
        logger.info("AI: $description")
        return now().toString()
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(CurrentTimeAiFunction::class.java)
    }
}
