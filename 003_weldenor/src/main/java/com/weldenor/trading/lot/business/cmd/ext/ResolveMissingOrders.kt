package com.weldenor.trading.lot.business.cmd.ext

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.event.OrderUpdatedEvent
import com.weldenor.trading.lot.common.event.EventCollector

import io.ebean.DB
import io.ebean.ProfileLocation

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import mu.KotlinLogging

private val orderProfileLocation = ProfileLocation.create()

private val flexExecutionProfileLocation = ProfileLocation.create()

private val logger = KotlinLogging.logger { }

private val IB_TIMEZONE = TimeZone.of("America/New_York")

/**
 * Löst als fehlend markierte Orders eines Kontos (weder gefüllt noch
 * storniert, `missingSince` gesetzt) anhand der Flex-Ausführungen auf.
 *
 * Gibt es zur Order eine Flex-Ausführung mit ihrer Order-Referenz, wird sie
 * als gefüllt markiert. Sonst wird sie storniert, sofern das bereits
 * abgeschlossene Fenster [fromDate]–[toDate] die Tage von `created`
 * (ersatzweise `missingSince`) bis `missingSince` vollständig abdeckt.
 *
 * @param collector nimmt die Änderungsereignisse auf.
 * @param accountId Konto der Ausführungen; bei `null` wird nichts aufgelöst.
 * @param fromDate inklusiver Anfang des Flex-Fensters; bei `null` wird nichts storniert.
 * @param toDate inklusives Ende des Flex-Fensters; bei `null` wird nichts storniert.
 * @param now Zeitpunkt für `filled`/`canceled`; bestimmt auch den heutigen Tag in IB-Zeit.
 * @return die veränderten Orders.
 */
fun resolveMissingOrders(
  collector: EventCollector,
  accountId: String?,
  fromDate: LocalDate?,
  toDate: LocalDate?,
  now: Instant = now()
): List<OrderDB> {
  if (accountId == null) return emptyList()
  // The calendar day of now in New York time; the flex window only counts once its end lies
  // strictly before this day.
  val today = now.toLocalDateTime(IB_TIMEZONE).date
  return QOrderDB()
    .setProfileLocation(orderProfileLocation)
    .filled.isNull
    .canceled.isNull
    .missingSince.isNotNull
    .account.eq(accountId)
    .findList()
    .mapNotNull { order ->
      val missingSince = order.getMissingSince() ?: return@mapNotNull null
      // Only the existence of a flex execution with the order reference in the same account
      // matters, not its quantity or price.
      val filledByFlex = QIbFlexExecutionDB()
        .setProfileLocation(flexExecutionProfileLocation)
        .accountId.eq(accountId)
        .orderRef.eq(order.ident)
        .findCount() > 0

      if (filledByFlex) {
        order.setFilled(now)
        order.setMissingSince(null)
        collector.event(OrderUpdatedEvent(order, arrayOf("filled", "missingSince")))
        logger.info { "Order ${order.ident} (Konto $accountId) laut Flex-Report ausgeführt" }
      } else {
        // Orders without a created time are checked over the single day of missingSince.
        val tradeDate = order.getCreated() ?: missingSince
        // Example: created on the 3rd, missing since the 5th, window 1st to 5th, today the 6th, so
        // it is canceled; with today being the 5th the order stays unchanged and is skipped.
        if (!covers(fromDate, toDate, today, tradeDate, missingSince)) return@mapNotNull null
        order.setCanceled(now)
        order.setMissingSince(null)
        collector.event(OrderUpdatedEvent(order, arrayOf("canceled", "missingSince")))
        logger.info {
          "Order ${order.ident} (Konto $accountId) ohne Ausführung im Flex-Report " +
            "$fromDate–$toDate, als storniert markiert"
        }
      }

      // Only changed orders are saved and returned; skipped orders yield null and drop out of the
      // list.
      DB.save(order)
      order
    }
}

/**
 * Prüft, ob das vor [today] endende Fenster [fromDate]–[toDate] die Tage
 * von [from] bis [to] (in IB-Zeit) vollständig abdeckt.
 */
private fun covers(
  fromDate: LocalDate?, toDate: LocalDate?, today: LocalDate, from: Instant, to: Instant
): Boolean =
  fromDate != null && toDate != null && toDate < today &&
    fromDate <= from.toLocalDateTime(IB_TIMEZONE).date &&
    toDate >= to.toLocalDateTime(IB_TIMEZONE).date

/**
 * Liest ein Datum aus einem IB-Flex-Wert: genau acht Ziffern (yyyyMMdd),
 * andere Zeichen werden ignoriert; sonst `null`.
 */
fun flexDateOrNull(value: String?): LocalDate? {
  // Separators are discarded, so "2024-01-05" and "20240105" read the same; a null input gives
  // null.
  val digits = value?.filter { it.isDigit() } ?: return null
  if (digits.length != 8) return null

  // Impossible dates such as month 13 make the constructor throw, which turns into null here.
  return runCatching {
    LocalDate(
      digits.substring(0, 4).toInt(),
      digits.substring(4, 6).toInt(),
      digits.substring(6, 8).toInt()
    )
  }.getOrNull()
}
