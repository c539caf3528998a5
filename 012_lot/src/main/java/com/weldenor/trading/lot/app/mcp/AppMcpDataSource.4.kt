/*
 * Answers the tool's data queries from the database as a singleton McpDataSource, running each
 * database read through queryDb and turning entities into Mcp types with toMcp. Names are matched
 * case-insensitively. When no match is found, or a name matches more than one trade,
 * McpToolException is thrown with a message that points to the listing tool, so callers never get
 * empty data in those cases. Trade detail combines sorted executions, orders and a PnL in the
 * system currency.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.mcp.data.McpAccount
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpStrategy
import com.weldenor.trading.lot.mcp.data.McpToolException
import com.weldenor.trading.lot.mcp.data.McpTrade
import com.weldenor.trading.lot.mcp.data.McpTradeDetail
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
object AppMcpDataSource : McpDataSource {

    override suspend fun accounts(): List<McpAccount> = queryDb {
        QAccountDB().orderBy().name.asc().findList().map { it.toMcp() }
    }

    /**
     * Without includeArchived only non-archived strategies are returned; their trades are fetched
     * eagerly, and results are ordered by name.
     */
    override suspend fun strategies(includeArchived: Boolean): List<McpStrategy> = queryDb {
        val query = QStrategyDB()
        (if (includeArchived) query else query.archived.isFalse())
            .fetch("trades")
            .orderBy().name.asc()
            .findList()
            .map { it.toMcp() }
    }

    override suspend fun trades(
        state: String?, strategy: String?, nameFilter: String?, limit: Int
    ): List<McpTrade> {
        // Eine Strategie kann per Name oder Ident angegeben werden und wird auf ihre
        // UUIDs aufgelöst. Kein Treffer ist ein Fehler mit reparierbarer Meldung statt
        // einer leeren Trade-Liste; er fällt vor dem Lesen der Trades.
        val strategyUuids = strategy?.let { wanted ->
            val matches = queryDb { QStrategyDB().findList() }.filter {
                it.name.equals(wanted, ignoreCase = true) ||
                    it.ident.equals(wanted, ignoreCase = true)
            }
            if (matches.isEmpty()) throw McpToolException(
                "Keine Strategie mit Name oder Ident '$wanted' gefunden. " +
                    "Verfügbare Strategien liefert lot_strategies_list.",
            )
            matches.map { it.uuid }
        }
        // strategyUuids stays null when no strategy was given and is passed to tradesBy as is.
        return queryDb { tradesBy(limit, state, strategyUuids, nameFilter) }
    }

    override suspend fun tradeDetail(trade: String): McpTradeDetail {
        // A string that parses as a UUID is looked up by uuid only; anything else falls back to a
        // case-insensitive name match.
        val byUuid = runCatching { Uuid.parse(trade) }.getOrNull()
        val matches = queryDb {
            // Executions and orders are loaded with their own fetch queries so the detail can read
            // them.
            val query = QTradeDB()
            (if (byUuid != null) query.uuid.eq(byUuid) else query.name.ieq(trade))
                .fetchQuery("executions")
                .fetchQuery("orders")
                .findList()
        }
        // Ein Name kann mehrere Trades treffen: statt still den ersten zu nehmen,
        // bekommt der Aufrufer die Kandidaten mit ihren UUIDs zurück.
        if (matches.isEmpty()) throw McpToolException(
            "Kein Trade mit UUID oder Name '$trade' gefunden. " +
                "Kandidaten liefert lot_trades_list.",
        )
        if (matches.size > 1) throw McpToolException(
            "Der Name '$trade' ist mehrdeutig (${matches.size} Trades). " +
                "Bitte die UUID verwenden: " +
                matches.joinToString { it.tradeLabel() } + ".",
        )
        // Both error cases are handled above, so exactly one match remains and single() cannot
        // throw here.
        val tradeDb = matches.single()

        // Executions are sorted by time once; the same list drives the empty check and the output.
        val executions = queryDb { tradeDb.executions.sortedBy { it.time } }
        val currency = PnlService.systemCurrency()

        // Ist der PnL nicht berechenbar, wird statt einer Zahl ein Hinweis geliefert.
        val (tradePnl, pnlNote) = if (executions.isEmpty()) {
            null to "Der Trade hat keine Ausführungen — es gibt nichts zu berechnen."
        } else {
            tradePnlOf(tradeDb, currency)
        }

        // Orders are sorted by creation time; when no PnL exists, openPositions is empty and pnl
        // is null, while pnlNotCalculable carries the note.
        return queryDb {
            McpTradeDetail(
                uuid = tradeDb.uuid.toString(),
                name = tradeDb.name,
                state = tradeDb.state.name,
                strategyName = tradeDb.strategy?.name,
                description = tradeDb.description,
                ref = tradeDb.ref,
                executions = executions.map { it.toMcp() },
                orders = tradeDb.orders.sortedBy { it.created }.map { it.toMcp() },
                openPositions = tradePnl?.openPositionsToMcp() ?: emptyList(),
                pnl = tradePnl?.toMcp(currency),
                pnlNotCalculable = pnlNote,
            )
        }
    }

}

/**
 * Kennzeichnung eines Trades zum Eindeutig-Machen in Fehlermeldungen.
 */
private fun TradeDB.tradeLabel(): String =
    "'$name' (${state.name}, ${executions.size} Ausführungen, UUID $uuid)"
