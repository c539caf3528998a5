/*
 * Exposes a tool that reads symbol, expiration and tradingClass from the JSON arguments, passes
 * them unchanged to optionStrikes on the data source from McpDataSource.require() and serializes
 * the result with resultJson. It is the step after tws_underlying_expirations: callers pick a
 * valid expiration and trading class pair there first, because each class of an underlying has its
 * own expirations.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpToolException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * `tws_underlying_strikes` — listet die verfügbaren Optionsstrikes eines Underlyings für genau einen
 * Verfall und eine Handelsklasse als Live-Abfrage gegen Interactive Brokers (TWS-Verbindung der App).
 */
internal object TwsUnderlyingStrikesTool : McpTool {
    override val name: String = "tws_underlying_strikes"

    override val description: String =
        "Listet die verfügbaren Optionsstrikes eines Underlyings für genau einen Verfall und eine Handelsklasse " +
            "(Live-Abfrage bei Interactive Brokers/TWS), aufsteigend sortiert. Die gültigen Kombinationen aus Verfall und " +
            "Handelsklasse liefert `tws_underlying_expirations` — erst dort nachsehen, dann hier abfragen. " +
            "Erfordert eine bestehende TWS-Verbindung der App."

    /**
     * All three arguments are required, and call checks each one in schema order and stops at the
     * first that is missing.
     */
    override val inputSchema: JsonObject =
        objectSchema(required = listOf("symbol", "expiration", "tradingClass")) {
            string(
                "symbol",
                "Underlying in Lab-of-Trades-Notation — Aktie/ETF `AAPL`, Index `@SPX`, Future `/ES/CME:Z2025`. " +
                    "Die vollständige Notation liefert das Tool `lot_reference_symbol_notation` (Ressource `lot://reference/symbol-notation`).",
            )
            // The expiration is passed on as a raw string, so nothing here parses it and the ISO
            // format is only asked of the caller.
            string("expiration", "Verfallsdatum als ISO-Datum, z.B. `2026-12-18`.")
            // The value must match the class reported for the chosen expiration, for example SPXW
            // for a weekly @SPX date rather than SPX.
            string(
                "tradingClass",
                "Handelsklasse, z.B. `SPX` oder `SPXW` — genau so, wie sie tws_underlying_expirations zu diesem Verfall meldet.",
            )
        }

    override suspend fun call(arguments: JsonObject): JsonElement {
        val symbol = arguments.optionalString("symbol")
            ?: throw McpToolException("Parameter 'symbol' fehlt. Erwartet wird ein Underlying in der Lab-of-Trades-Notation, z.B. AAPL, @SPX oder /ES/CME:Z2025.")
        val expiration = arguments.optionalString("expiration")
            ?: throw McpToolException("Parameter 'expiration' fehlt. Erwartet wird ein ISO-Datum, z.B. 2026-12-18.")
        // The message names tws_underlying_expirations so that a caller without a class knows
        // where to look it up.
        val tradingClass = arguments.optionalString("tradingClass")
            ?: throw McpToolException("Parameter 'tradingClass' fehlt. Die zum Verfall passenden Handelsklassen liefert tws_underlying_expirations.")
        return resultJson.encodeToJsonElement(McpDataSource.require().optionStrikes(symbol, expiration, tradingClass))
    }
}
