/*
 * Closed set of order states, each with a fixed display label and an error flag that defaults to
 * false, so callers can branch exhaustively.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface TitanOrderStatus {
    val label: String
    /**
     * Only Cancelled, Rejected and Failed override this to true.
     */
    val isError: Boolean get() = false

    data object Pending : TitanOrderStatus {
        override val label = "Warte auf Rückmeldung…"
    }
    data object Working : TitanOrderStatus {
        override val label = "Im Orderbuch"
    }
    data object Filled : TitanOrderStatus {
        override val label = "Ausgeführt"
    }
    data object NotTransmitted : TitanOrderStatus {
        override val label = "An TWS übertragen"
    }
    data object Cancelled : TitanOrderStatus {
        override val label = "Storniert"
        override val isError = true
    }
    /**
     * Rejected and Failed carry a reason beside their fixed label, so two instances are equal only
     * when their reasons match.
     */
    data class Rejected(val reason: String) : TitanOrderStatus {
        override val label = "Abgelehnt"
        override val isError = true
    }
    data class Failed(val reason: String) : TitanOrderStatus {
        override val label = "Fehler"
        override val isError = true
    }
}
