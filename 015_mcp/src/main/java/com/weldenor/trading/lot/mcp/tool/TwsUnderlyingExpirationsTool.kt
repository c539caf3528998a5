/*
 * Exposes a tool that takes one underlying symbol from the JSON arguments, asks the data source
 * from McpDataSource.require() for its option expirations and serializes that result with
 * resultJson. The name, description and schema are fixed values, and call does the work on each
 * invocation. The description sends callers to the symbol-notation tool and says a live TWS
 * connection is needed.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpOptionExpiration
import com.weldenor.trading.lot.mcp.data.McpToolException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * `tws_underlying_expirations` — listet die verfügbaren Optionsverfallstermine eines Underlyings als
 * Live-Abfrage gegen Interactive Brokers (TWS-Verbindung der App).
 */
internal object TwsUnderlyingExpirationsTool : McpTool {
    /**
     * Clients invoke the tool by this identifier, and the strikes tool's description refers to it
     * by this exact string.
     */
    override val name: String = "tws_underlying_expirations"

    override val description: String =
        "Listet die verfügbaren Options-Verfallstermine eines Underlyings (Live-Abfrage bei Interactive Brokers/TWS). " +
            "Liefert Paare aus Verfallsdatum und Handelsklasse — dasselbe Underlying hat je Klasse eigene Termine " +
            "(z.B. @SPX monatlich über die Klasse SPX, wöchentlich über SPXW). Das Symbol ist in der Lab-of-Trades-Notation " +
            "anzugeben: Aktie/ETF `AAPL`, Index `@SPX`, Future `/ES/CME:Z2025`. Die vollständige Notation samt Sonderfällen " +
            "liefert das Tool `lot_reference_symbol_notation` (gleichlautende Ressource `lot://reference/symbol-notation`); im " +
            "Zweifel dort nachlesen, statt ein Symbol zu raten. Erfordert eine bestehende TWS-Verbindung der App."

    /**
     * Declares symbol as the only required argument, but call checks it again itself, so a missing
     * value becomes a McpToolException that gives examples of valid notation.
     */
    override val inputSchema: JsonObject =
        objectSchema(required = listOf("symbol")) {
            string(
                "symbol",
                "Underlying in Lab-of-Trades-Notation — Aktie/ETF `AAPL`, Index `@SPX`, Future `/ES/CME:Z2025`. " +
                    "Optionen, CFDs und Combos sind hier nicht zulässig. Details liefert das Tool `lot_reference_symbol_notation`.",
            )
        }

    override suspend fun call(arguments: JsonObject): JsonElement {
        val symbol = arguments.optionalString("symbol")
            ?: throw McpToolException("Parameter 'symbol' fehlt. Erwartet wird ein Underlying in der Lab-of-Trades-Notation, z.B. AAPL, @SPX oder /ES/CME:Z2025.")
        return resultJson.encodeToJsonElement(McpDataSource.require().optionExpirations(symbol))
    }
}
