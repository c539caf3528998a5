package com.weldenor.trading.common.contract

/** OHLCV im CSV-Format, `"null"` für einen fehlenden Wert. */
fun OHLCV?.toCsvNullable(): String = this?.toCsv() ?: buildString { append("null") }
