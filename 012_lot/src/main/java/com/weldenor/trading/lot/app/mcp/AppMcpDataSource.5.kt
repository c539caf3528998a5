/*
 * Serves MCP tool queries for executions and stored orders by resolving the text arguments into
 * filters, reading the matching database rows inside queryDb and mapping them to MCP types. A
 * private helper computes one trade's P&L and returns any failure as error text instead of
 * throwing. An account reference that yields no usable broker account number stops the order query
 * with McpToolException before any database read.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpDbOrder
import com.weldenor.trading.lot.mcp.data.McpExecution
import com.weldenor.trading.lot.mcp.data.McpToolException
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import mu.KotlinLogging

/** App-seitige [McpDataSource]-Implementierung — liest direkt aus der Datenbank. */
object AppMcpDataSource : McpDataSource {

  private val logger = KotlinLogging.logger {}

  /**
   * Berechnet den P&L eines Trades per [PnlService]. Bei Berechnungsfehlern bleibt er leer,
   * der Grund wird stattdessen als Fehlertext geliefert.
   */
  private suspend fun tradePnlOf(trade: TradeDB, currency: String): Pair<TradePnl?, String?> {
    // Kein throw bei fehlendem Trade: der Grund geht als Fehlertext zurück.
    return try {
      // Asks the P&L service for a snapshot of just this one trade and then picks its entry out of
      // the result by uuid.
      val result = PnlService.snapshot(PnlQuery(setOf(trade.uuid)), currency)
      val pnl = result.byTrade[trade.uuid]
      if (pnl != null) pnl to null
      else null to "Der Trade fehlt im Ergebnis des P&L-Service — bitte erneut versuchen."
    } catch (ce: CancellationException) {
      // Cancellation is rethrown before the generic catch, so a cancelled coroutine is not turned
      // into an error text.
      throw ce
    } catch (e: Exception) {
      // If the exception has no message, the returned text contains "null" in the parentheses.
      logger.error(e) { "P&L-Berechnung für MCP-Trade-Detail '${trade.name}' fehlgeschlagen." }
      // Bewusst KEIN re-throw: der Grund steht als Fehlertext im Ergebnis.
      null to "Die P&L konnte nicht berechnet werden (${e.message})."
    }
  }

  override suspend fun executions(
      trade: String?,
      account: String?,
      symbol: String?,
      from: String?,
      to: String?,
      limit: Int,
  ): List<McpExecution> {
    // A null argument means no filter on that field; all arguments are resolved outside queryDb.
    val tradeUuids = trade?.let { resolveTradeUuids(it) }
    val accountUuids = account?.let { resolveAccounts(it).map(AccountDB::uuid) }
    val fromInstant = from?.let(::parseLowerBound)
    val toInstant = to?.let(::parseUpperBound)
    return queryDb {
      // The limit is applied only after the DAO returns the full filtered list, and a negative
      // limit makes take throw IllegalArgumentException.
      val executions = ExecutionDAO.listByFilter(
          tradeUuids = tradeUuids,
          accountUuids = accountUuids,
          symbol = symbol,
          from = fromInstant,
          to = toInstant,
      ).take(limit)
      // Loads every referenced trade in one batch lookup. An execution without a trade uuid, or
      // whose trade is not found, is mapped with null.
      val tradesByUuid = TradeDAO.listByUuids(executions.mapNotNull(TradeExecutionDB::tradeUuid).toSet())
          .associateBy(TradeDB::uuid)
      executions.map { execution ->
        execution.toMcpExecution(execution.tradeUuid?.let(tradesByUuid::get))
      }
    }
  }

  override suspend fun dbOrders(
      trade: String?,
      account: String?,
      status: String?,
      limit: Int,
  ): List<McpDbOrder> {
    val tradeUuids = trade?.let { resolveTradeUuids(it) }
    // Gespeicherte Orders sind über die Broker-Kontonummer zugeordnet
    val accountNumbers = account?.let { ref ->
      resolveAccounts(ref).mapNotNull(AccountDB::accountNbr).ifEmpty {
        // Accounts without a number are dropped. For example, if two accounts resolve and only one
        // has a number, the filter holds that one number. Both an empty resolution and all
        // accounts lacking a number end here.
        throw McpToolException(
            "Das Konto '$ref' hat keine Broker-Kontonummer hinterlegt — gespeicherte Orders sind " +
                "aber über die Kontonummer zugeordnet.")
      }
    }
    return queryDb {
      // Deduplication keeps the first row of each orderId in DAO order. Sorting newest first
      // before take means the limit counts distinct orders, the most recent ones.
      OrderDAO.listByFilter(
              tradeUuids = tradeUuids,
              accountNumbers = accountNumbers,
              status = status,
          )
          .distinctBy(OrderDB::orderId) // doppelte Einträge derselben Order
          .sortedByDescending(OrderDB::addedUtc)
          .take(limit)
          .map { order ->
            McpDbOrder(
                orderId = order.orderId,
                resultMessage = order.resultMessage,
                symbol = order.underlying,
                // Optionsorders als OCC-Symbol in Kontraktdaten aufteilen
                optionContract = order.instrument.parseOccSymbol(order.underlying)?.let { occ ->
                  McpDbOrder.Contract(
                      side = occ.side.toFractionMcpSide().name,
                      strike = occ.strike.toString().toDouble(),
                      expires = occ.expiry.toString(),
                  )
                },
                side = order.side.toMcpSide().name,
                quantity = order.quantity,
                price = order.price.toString().toDouble(),
                priceEffect = order.priceEffect?.toMcpPriceEffect()?.name,
                priceType = order.priceType?.toMcpPriceType()?.name,
                orderType = order.orderType.toMcpOrderType().name,
                duration = order.duration.toMcpDuration().name,
                complexOrderStrategyType =
                    order.complexOrderStrategyType.toMcpComplexOrderStrategyType().name,
                status = order.status.toMcpOrderStatus().name,
                added = order.addedUtc.toString(),
                statusTimestamp = order.statusTimestampUtc?.toString(),
            )
          }
    }
  }

}
