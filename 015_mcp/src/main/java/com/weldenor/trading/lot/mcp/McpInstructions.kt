package com.weldenor.trading.lot.mcp

/**
 * Standard-Instruktionen des MCP-Servers: Was LOT ist, was sich hinter den `tws_`- bzw.
 * `lot_`-Werkzeugnamen verbirgt und wie Kontrakte in LOTs eigener Symbol-Notation zu schreiben sind.
 */
val defaultMcpInstructions: String = """
    Lab of Trades (LOT) ist eine lokale Anwendung für Options- und Futures-Trading. Bis auf
    `tws_create_order` liest dieser Server ausschließlich; `tws_create_order` legt Orders in der
    TWS an, übermittelt sie aber NIE an die Börse — abschicken muss sie der Nutzer dort selbst.
    Es gibt keinen Weg, über diesen Server einen Auftrag auszulösen.

    Werkzeug-Präfixe: `tws_…` fragt live beim Broker (Interactive Brokers/TWS) und setzt eine
    bestehende TWS-Verbindung der App voraus; `lot_…` arbeitet mit dem lokalen Stand der App
    (Datenbank bzw. mitgelieferte Referenztexte) und funktioniert auch ohne Broker-Verbindung.
    Beides sind getrennte Welten: `lot_orders_list` zeigt die von LOT gespeicherten Orders,
    NICHT das Orderbuch der TWS (das dieser Server gar nicht abfragen kann), und
    `lot_positions_list` den aus den gespeicherten Ausführungen gerechneten DB-Bestand,
    `tws_positions_list` dagegen den Live-Bestand beim Broker — Abweichungen zwischen beiden
    sind möglich und ein Hinweis auf fehlende Zuordnungen in LOT.

    Kontrakte werden in einer eigenen Symbol-Notation geschrieben:
    Aktie/ETF `AAPL` (Währung nur, wenn nicht USD: `ALV@EUR`), Index mit führendem @ `@SPX`,
    Future `/ES/CME:Z2025`, Option `<Underlying>[/Handelsklasse] OPT <yyyy-MM-dd> <C|P> <Strike>`
    (z.B. `KO OPT 2024-05-03 P 20.5` oder `@SPX/SPXW OPT 2026-01-16 C 6000`),
    Combo `[+1 …, -1 …]`.
    Bei allem, was darüber hinausgeht — Future-Optionen, abweichende Handelsklassen, Weglass-Regeln —
    vor dem Deuten oder Bilden eines Symbols `lot_reference_symbol_notation` aufrufen (inhaltsgleich
    mit der Ressource `lot://reference/symbol-notation`), statt zu raten.
""".trimIndent()
