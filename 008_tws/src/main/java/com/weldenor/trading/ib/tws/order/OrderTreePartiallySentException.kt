package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.Order

/**
 * Ein Order-Baum wurde nur teilweise gesendet: [sent] wurde gesendet, [unsent] nicht.
 * Weichen [expectedGeneration] und [actualGeneration] ab, hat die TWS-Verbindung gewechselt.
 * Kein automatischer Neuversand.
 */
public class OrderTreePartiallySentException(
    public val sent: List<Order>,
    public val unsent: List<Order>,
    public val expectedGeneration: Int,
    public val actualGeneration: Int,
    cause: Throwable? = null,
) : IllegalStateException(buildMessage(sent, unsent, expectedGeneration, actualGeneration, cause), cause)

/**
 * Example: 2 sent, 1 unsent, generation 3 → 4 yields "…gewechselt (Generation 3 → 4): 2 Order(s)
 * gesendet, 1 nicht gesendet…".
 */
private fun buildMessage(
    sent: List<Order>,
    unsent: List<Order>,
    expectedGeneration: Int,
    actualGeneration: Int,
    cause: Throwable?,
): String {
    /**
     * Equal generations mean the same TWS connection, so no reconnect note is added.
     */
    val reconnect = if (expectedGeneration != actualGeneration) {
        " – TWS-Verbindung gewechselt (Generation $expectedGeneration → $actualGeneration)"
    } else ""
    /**
     * Only the cause's class name and message go into the text; the full cause stays attached via
     * the exception's cause.
     */
    val causeInfo = cause?.let { " (${it::class.simpleName}: ${it.message})" } ?: ""
    return "OrderTree-Versand abgebrochen$reconnect: ${sent.size} Order(s) gesendet, ${unsent.size} " +
            "nicht gesendet – Bestand prüfen, kein automatischer Neuversand$causeInfo"
}
