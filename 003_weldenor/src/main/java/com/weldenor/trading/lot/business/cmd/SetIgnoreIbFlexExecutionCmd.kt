/*
 * Sets or clears the ignored flag of a flex execution inside retryOnConflict and collectEvents,
 * emits an update event naming "ignored" and saves the execution.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import mu.KotlinLogging

class SetIgnoreIbFlexExecutionCmd(
    val flexExecution: IbFlexExecutionDB,
    val ignored: Boolean
) {

    fun execute() = this.apply {
        retryOnConflict(flexExecution) {

            collectEvents {
                // No comparison with the current value, so every call saves and emits an event,
                // even when the flag is unchanged.
                flexExecution.ignored = ignored

                event(IbFlexExecutionUpdatedEvent(flexExecution, "ignored"))

                DB.save(flexExecution)

                logger.info { "IgnoreFlexExecution: ${flexExecution}" }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
