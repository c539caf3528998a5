/*
 * Exposes the "list_parts" AI function, which returns every part of one trade owned by the current
 * user. deserialize turns the JSON input into a request, execute loads and checks the trade and
 * converts its parts, and serialize encodes the list back to JSON. Both conversions use the shared
 * aiSerializer.
 */
package com.weldenor.trading.lot.business.ai.fct.part

import com.weldenor.trading.lot.business.ai.AiContext
import com.weldenor.trading.lot.business.ai.aiSerializer
import com.weldenor.trading.lot.business.ai.entity.TradePartAi
import com.weldenor.trading.lot.business.ai.entity.toAi
import com.weldenor.trading.lot.business.ai.fct.AiFunction
import com.weldenor.trading.lot.business.entity.TradeDB
import kotlinx.serialization.builtins.ListSerializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** List All Parts AI Function */
class ListPartsAiFunction(context: AiContext) :
    AiFunction<ListPartsAiFunctionRequest, List<TradePartAi>>(context) {
  companion object {
    val logger: Logger = LoggerFactory.getLogger(ListPartsAiFunction::class.java)
  }

  override val name = "list_parts"

  override val description = "Listet alle Teile eines Trades für diesen Trade auf"

  override suspend fun execute(
      request: ListPartsAiFunctionRequest
  ): List<TradePartAi> {
    logger.info("Liste alle Teile eines Trades mit UUID '${request.uuiTrade}' auf.")
    val cuser = context.getCurrentUser() ?: error("Kein aktueller Nutzer vorhanden.")
    // The id string is parsed as a Long. A non-numeric id, a missing row (null made into an
    // exception by !!) or any lookup failure is caught by runCatching and reported as the same
    // "not found" error.
    val trade =
        runCatching { TradeDB.findById(request.uuiTrade.toLong())!! }
            .getOrNull()
            ?: error("Trade mit UUID '${request.uuiTrade} nicht gefunden")
    // A trade owned by another user fails with IllegalStateException, just like the errors above.
    check(trade.user == cuser) { "Trade mit UUID '${request.uuiTrade}' gehört nicht dem aktuellen Nutzer" }
    return trade.parts.map { toAi(it) }
  }

  override val requestClass: kotlin.reflect.KClass<ListPartsAiFunctionRequest>
    get() = ListPartsAiFunctionRequest::class

  override fun deserialize(input: String): ListPartsAiFunctionRequest {
    return aiSerializer.decodeFromString(ListPartsAiFunctionRequest.serializer(), input)
  }

  override fun serialize(response: List<TradePartAi>): String {
    return aiSerializer.encodeToString(ListSerializer(TradePartAi.serializer()), response)
  }
}
