package com.weldenor.trading.lot.relayclient.model

/** Skalierungsfaktor von [capital] gegenüber dem Musterdepot-Kapital [baseCapital]. */
fun egsScaleFactor(capital: Decimal, baseCapital: Double = EGS_SCALE_BASE_CAPITAL): Double = capital.egsScaleFactor(baseCapital)
