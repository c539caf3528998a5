package com.weldenor.trading.lot.business.strategy

/** Side of a position-closing order. */
enum class CloseSide { BUY, SELL }
