/*
 * Registers order creation as the MCP tool tws_create_order. The schema marks only orderText as
 * required. call checks that orderText is present, reads the optional account, hands both to the
 * data source's createOrder and encodes the returned placement with resultJson, which leaves out
 * default values and null fields.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

object TwsCreateOrderTool : McpTool {
  override val name = "tws_create_order"

  override val description =
    "Legt eine oder mehrere Orders aus ihrer Textdarstellung in der TWS an und übermittelt sie " +
      "NICHT an die Börse: die Orders erscheinen dort als nicht übermittelt und müssen vom Nutzer " +
      "manuell geprüft und abgeschickt werden. Es gibt keine Möglichkeit, über dieses Tool eine " +
      "Order auszulösen. Die Syntax des Order-Textes (Ordertypen, TIF, OCA-Gruppen, Kind-Orders, " +
      "Combos, Bedingungen) liefert das Tool `lot_reference_order_syntax` (Ressource " +
      "`lot://reference/order-syntax`), die Kontraktsymbole darin `lot_reference_symbol_notation`. " +
      "Erfordert eine bestehende TWS-Verbindung der App. Die angelegten Orders existieren NUR in " +
      "der TWS — sie werden nicht in der Lab-of-Trades-Datenbank gespeichert und tauchen deshalb " +
      "auch nicht in lot_orders_list auf. Antwortet mit dem verstandenen Order-Baum in kanonischer " +
      "Form — diesen dem Nutzer zeigen, bevor er in der TWS abschickt."

  /**
   * Only orderText is listed as required, so a client may send just the order text. call still
   * checks for orderText itself rather than relying on this schema.
   */
  override val inputSchema: JsonObject = objectSchema(required = listOf("orderText")) {
    string(
      name = "orderText",
      description = "Die Order(s) in der Lab-of-Trades-Order-Syntax, z.B. `BUY 100 AAPL LMT 180` " +
        "oder ein mehrzeiliger Baum mit `{ … }` und `OCA { … }`. Syntax und Beispiele: Tool " +
        "`lot_reference_order_syntax`; die Kontraktsymbole darin: Tool " +
        "`lot_reference_symbol_notation`.",
    )
    string(
      name = "account",
      description = "Broker-Kontonummer (z.B. U1234567), in der die Orders angelegt werden. " +
        "Weglassen für das Standardkonto der TWS. Verfügbare Konten: lot_accounts_list.",
    )
  }

  override suspend fun call(arguments: JsonObject): JsonElement {
    // This check runs before McpDataSource.require(), so a call without orderText fails with this
    // message whatever the state of the data source. The message gives an example and names the
    // syntax tool so the client can correct the request.
    val orderText = arguments.optionalString("orderText")
      ?: throw McpToolException(
        "Parameter 'orderText' fehlt. Erwartet wird eine Order in der Lab-of-Trades-Order-Syntax, " +
          "z.B. 'BUY 100 AAPL LMT 180'. Die Syntax liefert das Tool lot_reference_order_syntax."
      )
    val source = McpDataSource.require()
    // An absent account becomes null and is passed unchanged to createOrder.
    val account = arguments.optionalString("account")
    val placement = source.createOrder(orderText, account)
    return resultJson.encodeToJsonElement(placement)
  }
}
