/*
 * Exposes strategy listing to the AI layer as a named function: deserialize turns the JSON input
 * into a request, execute queries the current user's strategies, and serialize encodes the
 * resulting StrategyAi list back to JSON. Both directions go through the shared aiSerializer, so
 * the request and StrategyAi types must stay serializable by it. execute needs a current user in
 * the AiContext.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.entity.StrategyAi
import com.weldenor.trading.lot.business.ai.entity.toAi
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import io.ebean.bean.EnhancedTransactional
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class ListStrategiesAiFunction(context: AiContext) : AiFunction<ListStrategiesAiFunctionRequest, List<StrategyAi>>(context), EnhancedTransactional {

    override val name: String
    get() = "list_strategies"
    override val description: String
    get() = "Listet alle Strategien auf."

    override val requestClass: KClass<ListStrategiesAiFunctionRequest>
    get() = ListStrategiesAiFunctionRequest::class

    override fun deserialize(input: String): ListStrategiesAiFunctionRequest {
        return aiSerializer.decodeFromString<ListStrategiesAiFunctionRequest>(input)
    }

    override suspend fun execute(request: ListStrategiesAiFunctionRequest): List<StrategyAi> {
        logger.info("AI: Liste alle Strategien auf")

        // Without a current user the call throws IllegalStateException rather than returning an
        // empty list.
        val user = context.getCurrentUser() ?: throw IllegalStateException("Kein aktueller Nutzer vorhanden.")
        // Only strategies owned by the current user are returned; with onlyNotArchived the
        // archived ones are left out.
        val list = QStrategyDB().user.eq(user).let { if (request.onlyNotArchived) it.archived.isFalse() else it }.findList()

        // The query sets no ordering, so the order of the rows is whatever findList returns.
        return list.map { it.toAi() }
    }

    override fun serialize(response: List<StrategyAi>): String {
        return aiSerializer.encodeToString<List<StrategyAi>>(response)
    }
    companion object {
        val logger: Logger = LoggerFactory.getLogger(ListStrategiesAiFunction::class.java)
    }
}
