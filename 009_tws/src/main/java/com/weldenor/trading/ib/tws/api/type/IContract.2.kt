package com.weldenor.trading.ib.tws.api.type

/**
 * A human-readable label for this contract.
 *
 * Built from the common fields if present, otherwise falls back to `conId`
 * or "unknown".
 */
fun IContract.toDisplayString(): String {
    val sb: StringBuilder = StringBuilder()

    this.symbol?.let { sb.append(it) }
    this.secType?.let { sb.append(" $it") }
    this.lastTradeDateOrContractMonth?.let { sb.append(" $it") }
    this.strike?.let { sb.append(" $it") }
    this.right?.let { sb.append(" $it") }
    this.currency?.let { sb.append(" $it") }

    // Trimming drops the leading space when symbol is null; only if every field is null does the
    // label fall back to conId, then to "unknown".
    return sb.toString().trim().ifEmpty {
      this.conId?.let { "conId=$it" } ?: "unknown"
    }
}
