package com.weldenor.trading.lot.relayclient.model

// Grenzen für Remote-Änderungen: die echte Ausführung nur mit ausdrücklicher Freigabe
// und das Kapital auf ein Maximum.

data class EgsBounds(
    /** Darf eine Remote-Änderung transmitToExchange=true setzen? Standard: false. */
    val allowTransmitToExchange: Boolean = false,
    /** Maximal zulässiges Kapital; null = keine Grenze. */
    val maxCapital: Decimal? = null,
) : ParamsBounds<EgsParams> {
    /**
     * Collects every violation instead of stopping at the first; an empty list means the remote
     * change is allowed. Capital equal to the cap passes, and a null cap skips the check.
     */
    override fun violations(params: EgsParams): List<String> = buildList {
        // Only enabling is guarded: params with transmitToExchange=false always pass this check,
        // whatever the flag says.
        if (params.transmitToExchange && !allowTransmitToExchange) {
            add("transmitToExchange ist für Remote-Aktivierungen nicht freigegeben")
        }
        maxCapital?.let { cap ->
            if (params.capital > cap) add("capital ${params.capital} überschreitet das Limit $cap")
        }
    }
}
