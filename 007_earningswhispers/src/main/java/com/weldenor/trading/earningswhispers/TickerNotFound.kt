package com.weldenor.trading.earningswhispers

/** Signals that a ticker was not found (HTTP 204). */
class TickerNotFound : Exception("Ticker not found (HTTP 204)")
