package com.weldenor.trading.lot.app.view.trades

/**
 * Тип выгрузки.
 */
enum class ExportType { TRADES, EXECUTIONS }
