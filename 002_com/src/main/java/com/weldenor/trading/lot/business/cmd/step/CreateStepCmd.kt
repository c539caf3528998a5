/*
 * Creates a step for the given trade, stamped with now(), saves it, then raises StepCreatedEvent.
 * execute returns the command so callers can read step.
 */
package com.weldenor.trading.lot.business.cmd.step

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.entity.StepDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.collectEvents
import com.weldenor.trading.lot.business.event.impl.StepCreatedEvent

import io.ebean.DB

class CreateStepCmd(
        val trade: TradeDB)
{
    /**
     * Set only by execute; reading it earlier throws.
     */
    lateinit var step: StepDB

    fun execute(): CreateStepCmd = collectEvents {
        step = StepDB()
        step.trade = trade
        step.timestamp = now()

        DB.save(step)
        event(StepCreatedEvent(step))

        this;
    }
}
