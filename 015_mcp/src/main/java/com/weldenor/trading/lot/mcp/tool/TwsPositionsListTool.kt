/*
 * Lists open broker positions as the MCP tool tws_positions_list. call resolves the data source,
 * reads the optional account filter, fetches the positions through it and encodes them with
 * resultJson. The schema has no required fields, so an empty arguments object is a valid call.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

object TwsPositionsListTool: McpTool {
  override val name = "tws_positions_list"

  override val description =
    "Listet die aktuell offenen Positionen im Broker-Konto (Live-Abfrage bei Interactive " +
      "Brokers/TWS, kein Datenbankstand). Liefert Symbol, Assetklasse, Größe und durchschnittlichen " +
      "Einstiegspreis; bei Optionen zusätzlich Basiswert, Verfall, Strike und Call/Put. Den davon " +
      "unabhängigen Bestand aus der LOT-Datenbank (gerechnet aus den dort gespeicherten " +
      "Ausführungen) liefert lot_positions_list. Erfordert eine bestehende " +
      "TWS-Verbindung der App."

  override val inputSchema: JsonObject = objectSchema {
    string(
      name = "account",
      description = "Broker-Kontonummer (z.B. U1234567). Weglassen für alle Konten.",
    )
  }

  override suspend fun call(arguments: JsonObject): JsonElement {
    val source = McpDataSource.require()
    // Without an account argument, null is passed to positions; the schema description says that
    // all accounts are listed in that case.
    val account = arguments.optionalString("account")
    val positions = source.positions(account)
    return resultJson.encodeToJsonElement(positions)
  }
}
