/*
 * Interprets the child's zone-less date-time as wall-clock time in the America/New_York zone and
 * returns the matching instant.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

import kotlin.time.Instant

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

class InstantWithFlexDefaultTimeZoneHandler(override val child: Handler<LocalDateTime>) : DecoratingHandler<Instant, LocalDateTime> {
    /**
     * The zone is looked up and the conversion redone each time the value is read.
     */
    override val value: () -> Instant = {
        child().toInstant(TimeZone.of("America/New_York"))
    }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)
    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)
    override fun reset() = child.reset()
}
