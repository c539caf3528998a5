/*
 * Status values, each with a display label and a highlight flag; only NICHT_GEOEFFNET and ZU_VIEL
 * are highlighted.
 */
package com.weldenor.trading.lot.business.strategy

enum class TitanStatus(
    val label: String,
    val highlight: Boolean,
) {
    SYNCHRON("synchron", false),
    SYNCHRON_PENDING("synchron – pending", false),
    NEU_OEFFNEN("neu öffnen", false),
    AUFSTOCKEN("aufstocken", false),
    SCHLIESSEN("schließen", false),
    NICHT_GEOEFFNET("nicht geöffnet", true),
    ZU_VIEL("zu viel", true),
}
