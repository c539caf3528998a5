/*
 * Upserts one currency conversion rate keyed by from currency, to currency and report date: it
 * looks up the matching row, creates one if absent, then writes the rate and saves. Inside
 * collectEvents, a new row raises a created event, while an existing row raises an updated event
 * naming "rate" only when the incoming rate differs from the stored one.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.lot.business.entity.ConversionRateDB
import com.weldenor.trading.lot.business.entity.query.QConversionRateDB
import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.ib.flex.activity.xml.ConversionRate

import io.ebean.DB

import mu.KotlinLogging

class FlexConversionRateImport(
    val crate: ConversionRate,
) {

    fun execute() {
        collectEvents {
            var entity =
                QConversionRateDB()
                    .from.eq(crate.fromCurrency)
                    .to.eq(crate.toCurrency)
                    .date.eq(crate.reportDate)
                    .findOneOrNull()
            if (entity == null) {
                entity = ConversionRateDB()
                entity.from = crate.fromCurrency
                entity.to = crate.toCurrency
                entity.date = crate.reportDate
                event(ConversionRateCreatedEvent(entity))
            } else {
                // Report only the attributes that actually changed
                listOfNotNull(
                    "rate".takeIf { crate.rate != entity.rate },
                ).takeIf { it.isNotEmpty() }?.let {
                    event(ConversionRateUpdatedEvent(entity, it.toTypedArray()))
                }
            }

            // The rate is written after the comparison above, so that check sees the old stored
            // value; for a new row this is its first rate.
            entity.setRate(crate.rate)
            DB.save(entity)
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
