package com.weldenor.trading.lot.business.cmd.ext

import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.event.OrderUpdatedEvent
import com.weldenor.trading.lot.common.event.EventCollector
import io.ebean.DB
import kotlin.time.Instant
import mu.KotlinLogging

private val logger = KotlinLogging.logger { }

/**
 * Gleicht alle unvollständigen Order-Records ([OrderDB.filled] und [OrderDB.canceled] noch
 * `null`) mit dem Stand der TWS-Sitzung ab:
 *
 * - In [openOrderRefs] → ein gesetztes [OrderDB.missingSince] wird zurückgenommen.
 * - In [executionOrderRefs] → [OrderDB.filled] wird auf [now] gesetzt.
 * - In [canceledOrderRefs] → [OrderDB.canceled] wird auf [now] gesetzt.
 * - Sonst, nur für Konten aus [sessionAccounts]: [OrderDB.missingSince] wird auf [now] gesetzt,
 * sofern noch nicht gesetzt.
 *
 * Jede geänderte Order wird gespeichert und per [OrderUpdatedEvent] an [collector] gemeldet.
 *
 * @return die geänderten Orders
 */
fun reconcileOpenOrders(
    collector: EventCollector,
    sessionAccounts: Set<String>,
    openOrderRefs: Set<String>,
    executionOrderRefs: Set<String>,
    canceledOrderRefs: Set<String> = emptySet(),
    now: Instant = com.weldenor.trading.common.now(),
): List<OrderDB> {

    val changed = mutableListOf<OrderDB>()

    // Only orders with neither filled nor canceled set are considered; once either is set, an
    // order never comes through here again.
    val incomplete = QOrderDB()
        .filled.isNull()
        .canceled.isNull()
        .findList()

    incomplete
        .forEach {
            // Branch order matters: an order ref both open and executed counts as open, and
            // execution beats cancellation; the session-account check only guards the missing
            // marking.
            when {
                // In der Sitzung offen → Verbleib geklärt
                it.ident in openOrderRefs ->
                    if (it.getMissingSince() == null) return@forEach else {
                        it.setMissingSince(null)
                        collector.event(OrderUpdatedEvent(it, arrayOf("missingSince")))
                        logger.info { "Order ${it.ident} (Konto ${it.getAccount()}) wieder in der TWS-Sitzung offen, Verbleib geklärt" }
                    }

                // Ausführung gemeldet → gefüllt
                it.ident in executionOrderRefs -> {
                    it.setFilled(now)
                    // Clearing missingSince here lets an order that had disappeared still end as
                    // filled.
                    it.setMissingSince(null)
                    collector.event(OrderUpdatedEvent(it, arrayOf("filled", "missingSince")))
                }

                // Als storniert gemeldet
                it.ident in canceledOrderRefs -> {
                    it.setCanceled(now)
                    it.setMissingSince(null)
                    collector.event(OrderUpdatedEvent(it, arrayOf("canceled", "missingSince")))
                    logger.info { "Order ${it.ident} (Konto ${it.getAccount()}) laut TWS-Sitzung storniert" }
                }

                // Konto gehört nicht zur Sitzung → nicht abgleichen
                it.getAccount() !in sessionAccounts -> {
                    logger.debug { "Order ${it.ident} (Konto ${it.getAccount() ?: "-"}) nicht abgeglichen: Konto gehört nicht zur TWS-Sitzung $sessionAccounts" }
                    // Orders of other accounts are neither saved nor returned, even if they have
                    // been missing for a long time.
                    return@forEach
                }

                // Schon als verschwunden markiert → Zeitpunkt beibehalten
                it.getMissingSince() != null -> return@forEach

                else -> {
                    it.setMissingSince(now)
                    collector.event(OrderUpdatedEvent(it, arrayOf("missingSince")))
                    logger.info { "Order ${it.ident} (Konto ${it.getAccount()}) in der TWS-Sitzung nicht mehr vorhanden, Verbleib unbekannt — bleibt bis zum Flex-Abgleich stehen" }
                }
            }
            // Reached only by branches that changed the order; every early return skips the save.
            DB.save(it)
            changed += it
        }

    return changed
}
