/*
 * Serves MCP tool calls for the app: it checks for a broker connection, reads prices for
 * contracts, and turns an order text into orders that are created on one account's desk but not
 * transmitted. createOrder runs a fixed sequence: connection check, parsing into a tree and
 * canonical text, choice of account among the desks at the active market, a health check on that
 * desk, placement with transmit off, and mapping each tracked order's state into the result.
 * Failures the caller should see are raised as McpToolException; other exceptions are logged and
 * then either turned into null or rewrapped.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTextParser
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpOrderPlacement
import com.weldenor.trading.lot.mcp.data.McpPlacedOrder
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlinx.coroutines.withTimeoutOrNull
import me.alllex.parsus.parser.ParsedValue

/**
 * Declared as a singleton that keeps no state of its own, so each call reads connection and desk
 * state from ConnectionManager at the moment it runs.
 */
object AppMcpDataSource : McpDataSource {

    /**
     * Holt den Marktpreis für einen Kontrakt über den passenden Preis-Dienst.
     * `null` bei keinem Preis. Wirft [McpToolException] bei einem fehlenden
     * Marktdaten-Abo; andere Fehler werden protokolliert und ergeben `null`.
     *
     * Index-, Aktien- und Optionspreise kommen aus [ContractManager.prices];
     * Future-Preise werden mit dem Zeitlimit [PRICE_TIMEOUT] abgefragt.
     */
    private suspend fun fetchMarketPrice(contract: Contract): MarketPrice? =
        try {
            // Dispatch is by the concrete contract type, and only Future goes through
            // withTimeoutOrNull. Once PRICE_TIMEOUT elapses that call gives null instead of
            // throwing, so a slow future price looks the same as having no price.
            when (contract) {
                is Index -> ContractManager.prices.getIndexPrice(contract)
                is Stock -> ContractManager.prices.getStockPrice(contract)
                is Option -> ContractManager.prices.getOptionPrice(contract)
                is Future -> withTimeoutOrNull(PRICE_TIMEOUT) { fetchMarketPriceBlock(contract) }
                else -> null // kein Preis vorgesehen
            }
        } catch (e: MarketDataNotAvailableException) {
            // A missing subscription becomes a tool error naming the symbol, while other failures
            // only produce null.
            throw McpToolException(
                "Für '${contract.symbol}' liegt kein Marktdaten-Abo vor (${e.message}). Ohne Abo liefert " +
                    "Interactive Brokers für diesen Kontrakt keine Kurse."
            )
        } catch (e: McpToolException) {
            // Rethrown before the generic Exception branch, otherwise a McpToolException raised
            // inside the price calls would be logged and swallowed into null.
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Preisabfrage für '${contract.symbol}' fehlgeschlagen." }
            null
        }

    override suspend fun createOrder(orderText: String, accountNumber: String?): McpOrderPlacement {
        requireBroker()
        // Syntax prüfen und in die kanonische Form bringen.
        val parseResult = runCatching { OrderTextParser.parse(orderText) }
        val result = parseResult.getOrNull()
        // Covers both failure routes: the message shows the exception text when parsing threw, and
        // otherwise the non-value result the parser returned.
        if (result !is ParsedValue) {
            throw McpToolException(
                "Der Order-Text konnte nicht gelesen werden (${parseResult.exceptionOrNull()?.message ?: result}). Die gültige Syntax liefert das " +
                    "Tool lot_reference_order_syntax, die Kontraktsymbole darin lot_reference_symbol_notation."
            )
        }
        val tree = result.value
        // The canonical text is what gets logged and returned as orderText, so callers see the
        // normalized order rather than their raw input.
        val canonical = OrderTextFormat.format(tree)
        logger.info { "MCP tws_create_order: Konto=${accountNumber ?: "<Standard>"}, transmit=false, Order=${canonical.singleLine()}" }

        // Konto wählen: ohne Angabe geht es nur, wenn genau ein Konto am Market bedient wird.
        val desks = ConnectionManager.desksAtActiveMarket.value
        // An explicit account must be one of the desks at the active market, looked up by an
        // AccountKey built from the number. Without one, only a single desk can be picked
        // automatically; with desks for two accounts, for example, the call fails and lists both
        // numbers.
        val desk = if (accountNumber != null) {
            desks[AccountKey(accountNumber)]
                ?: throw McpToolException("Konto $accountNumber wird am aktiven Market nicht bedient.")
        } else {
            when {
                desks.size == 1 -> desks.values.first()
                desks.isEmpty() -> throw McpToolException("Kein Konto am aktiven Market — keine Verbindung?")
                else -> throw McpToolException(
                    "Mehrere Konten verfügbar (${desks.keys.joinToString { it.number }}) — bitte accountNumber angeben."
                )
            }
        }
        // takeIf turns an unhealthy desk into null, and a healthy desk without an order manager
        // also ends here, so both cases give the same error.
        val orderManager = desk.takeIf { it.healthy }?.orders
            ?: throw McpToolException("Konto ${desk.ref} kann gerade nicht handeln (Desk nicht gesund oder ohne Handelsweg).")
        // immer transmit=false: die Orders werden nur angelegt, nicht übermittelt.
        val tracked = try {
            orderManager.place(tree, desk.accountNumber, false)
        } catch (e: McpToolException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "MCP tws_create_order fehlgeschlagen: ${canonical.singleLine()}" }
            throw McpToolException("Die Order(s) konnten nicht in der TWS angelegt werden (${e.message}).")
        }
        logger.info {
            "MCP tws_create_order angelegt (nicht übermittelt): " +
                tracked.orders.joinToString("; ") { order ->
                    "${OrderTextFormat.format(order)}: ${stateName(tracked.getState(order))}"
                }
        }
        // Builds one McpPlacedOrder per tracked order, in the tracker's order. brokerId is read
        // from the current state, and rejectReason is filled only when that state is Rejected.
        val placedOrders = tracked.orders.map { order ->
            val state = tracked.getState(order)
            McpPlacedOrder(
                text = OrderTextFormat.format(order),
                state = stateName(state),
                brokerId = state.brokerId(),
                rejectReason = (state as? OrderState.Rejected)?.reason,
            )
        }
        // accountNumber echoes the caller's argument, so it stays null when the desk was picked
        // automatically, even though placement used desk.accountNumber.
        return McpOrderPlacement(
            orderText = canonical,
            transmitted = false,
            accountNumber = accountNumber,
            orders = placedOrders,
            note = "Die Orders liegen in der TWS und sind NICHT übermittelt. Sie werden erst wirksam, " +
                "wenn sie dort manuell geprüft und übermittelt werden.",
        )
    }

    /**
     * Liest das Underlying-Symbol; ein ungültiges Symbol ergibt eine [McpToolException].
     */
    private fun requireUnderlying(symbol: String): Underlying =
        runCatching { Underlying.fromSymbol(symbol) }.getOrNull()
            ?: throw McpToolException(
                "'$symbol' ist kein gültiges Underlying-Symbol. Erwartet wird die Lab-of-Trades-Notation für " +
                    "Aktie/ETF (AAPL), Index (@SPX) oder Future (/ES/CME:Z2025); die vollständige Notation " +
                    "liefert das Tool lot_reference_symbol_notation."
            )

    /** Wirft [McpToolException], wenn keine Verbindung zu Interactive Brokers besteht. */
    private fun requireBroker() {
        // Reads the current connected flag once, with no waiting or retry, so a call made before
        // the connection is up fails immediately.
        if (!ConnectionManager.connectedState.value) {
            throw McpToolException(
                "Keine Verbindung zu Interactive Brokers. Bitte TWS bzw. die IB Gateway-Anwendung starten " +
                    "und die Lab-of-Trades-App verbinden lassen, dann erneut versuchen."
            )
        }
    }

}
