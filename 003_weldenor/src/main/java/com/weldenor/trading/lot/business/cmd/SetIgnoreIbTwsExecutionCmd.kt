/*
 * Sets or clears the ignored flag of a TWS execution through its setter inside retryOnConflict and
 * collectEvents, emits an update event naming "ignored" and saves the execution.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class SetIgnoreIbTwsExecutionCmd(
    val twsExecution: IbTwsExecutionDB,
    val ignored: Boolean
) {
    fun execute() = this.apply {
        retryOnConflict(twsExecution) {

            collectEvents {
                // No comparison with the current value, so each call saves and emits an event.
                twsExecution.setIgnored(ignored)

                event(IbTwsExecutionUpdatedEvent(twsExecution, "ignored"))

                DB.save(twsExecution)

                logger.info { "IgnoreTwsExecution: $twsExecution" }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
