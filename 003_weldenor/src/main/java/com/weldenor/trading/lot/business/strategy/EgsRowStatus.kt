/*
 * Status of a position row; only NICHT_GEOEFFNET and ZU_VIEL set highlight to true.
 */
package com.weldenor.trading.lot.business.strategy

enum class EgsRowStatus(val highlight: Boolean) {
    SYNCHRON(false),
    SYNCHRON_PENDING(false),
    NEU_OEFFNEN(false),
    AUFSTOCKEN(false),
    SCHLIESSEN(false),
    NICHT_GEOEFFNET(true),
    ZU_VIEL(true),
}
