/*
 * Creates and saves a new part attached to the given trade, then raises PartCreatedEvent. execute
 * returns the command itself so callers can read part.
 */
package com.weldenor.trading.lot.business.cmd.part

import com.weldenor.trading.lot.business.entity.PartDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.PartCreatedEvent

import io.ebean.DB

class CreatePartCmd(
        val trade: TradeDB) {

    /**
     * Set only by execute; reading it earlier throws.
     */
    lateinit var part: PartDB

    fun execute(): CreatePartCmd = collectEvents {
        part = PartDB()
        part.trade = trade

        DB.save(part)
        event(PartCreatedEvent(part))

        this;
    }
}
