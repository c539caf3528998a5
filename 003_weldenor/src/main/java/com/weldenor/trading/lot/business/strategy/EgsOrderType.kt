package com.weldenor.trading.lot.business.strategy

/**
 * Die von EGS abgebildeten Ordertypen: Market (MKT) und Limit (LMT).
 */
enum class EgsOrderType { MKT, LMT }
