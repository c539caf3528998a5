/*
 * An Event carrying the ConversionRateDB record of a created conversion rate.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ConversionRateDB
import com.weldenor.trading.lot.common.event.Event

data class ConversionRateCreatedEvent(
    val conversionRate: ConversionRateDB
) : Event
