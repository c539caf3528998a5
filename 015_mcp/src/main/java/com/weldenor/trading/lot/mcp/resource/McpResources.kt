/*
 * Defines two references whose markdown text comes from the classpath and collects them into the
 * default list exposed to MCP clients. Each text is loaded lazily on its first read, then kept,
 * and a missing file raises an error at that point.
 */
package com.weldenor.trading.lot.mcp.resource

/**
 * Through toolName, the name "symbol-notation" becomes the tool lot_reference_symbol_notation,
 * with hyphens turned into underscores. The path must match the file's classpath location.
 */
val SymbolNotationResource: McpResource = ClasspathTextResource(
    uri = "lot://reference/symbol-notation",
    name = "symbol-notation",
    description =
        "Referenz der Symbol-Notation von Lab of Trades: wie Aktien, Indizes, CFDs, " +
            "Futures, Optionen und Combos als Text geschrieben werden (z.B. `AAPL`, `@SPX`, " +
            "`/ES/CME:Z2025`, `KO OPT 2024-05-03 P 20.5`). Vor dem Deuten oder Erzeugen " +
            "eines Symbols lesen.",
    mimeType = "text/markdown",
    path = "com/weldenor/trading/lot/mcp/resource/symbol-notation.md",
)

/**
 * Likewise, "order-syntax" becomes lot_reference_order_syntax. The German description tells
 * clients when to read it.
 */
val OrderSyntaxResource: McpResource = ClasspathTextResource(
    uri = "lot://reference/order-syntax",
    name = "order-syntax",
    description =
        "Referenz der textuellen Order-Syntax von Lab of Trades: Aufbau einer Order " +
            "(`BUY 100 AAPL LMT 180`), Ordertypen, TIF/Session/Referenz/Bedingungen, " +
            "Order-B\u00e4ume mit `ORDERS { \u2026 }`, Kind-Orders und `OCA { \u2026 }`, Combos sowie " +
            "die Vererbungsregeln. Vor dem Deuten oder Schreiben von Order-Text lesen.",
    mimeType = "text/markdown",
    path = "com/weldenor/trading/lot/mcp/resource/order-syntax.md",
)

/** All static references that are exposed to MCP clients. */
val defaultMcpResources: List<McpResource> = listOf(
    SymbolNotationResource,
    OrderSyntaxResource,
)
