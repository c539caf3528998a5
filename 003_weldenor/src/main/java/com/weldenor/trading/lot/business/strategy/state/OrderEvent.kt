package com.weldenor.trading.lot.business.strategy.state

// ── 订单事件 ────────────────────────────────────────
enum class OrderEvent { REJECTED, CANCELLED, NOT_FOUND }
