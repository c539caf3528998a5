/*
 * An Event carrying a ConversionRateDB and a string array, and the array field keeps the data
 * class's reference-based equality.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.entity.ConversionRateDB
import com.weldenor.trading.lot.common.event.Event

data class ConversionRateUpdatedEvent(
    val conversionRate: ConversionRateDB,
    val toTypedArray: Array<String>
) : Event
