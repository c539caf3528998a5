/*
 * Marks the order with the given ident as filled or canceled at the current time and clears any
 * missingSince mark, inside retryOnConflict and collectEvents. Only an order with neither a filled
 * nor a canceled timestamp is changed, so calling it again on the same order saves nothing and
 * emits nothing. execute returns the command itself.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.entity.OrderDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.event.OrderUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import io.ebean.DB
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import mu.KotlinLogging

class MarkOrderDoneCmd(
    val ident: String,
    val outcome: Outcome
) : EnhancedTransactional {

    enum class Outcome {
        FILLED,
        CANCELED
    }

    fun execute() = this.apply {
        val order = QOrderDB()
            .setProfileLocation(profileLocation)
            .ident.eq(ident)
            .findOne() ?: return@apply

        retryOnConflict(order) {
            collectEvents {
                // Don't overwrite an order that is already filled or canceled
                if (order.getFilled() == null && order.getCanceled() == null) {
                    when (outcome) {
                        Outcome.FILLED -> order.setFilled(now())
                        Outcome.CANCELED -> order.setCanceled(now())
                    }
                    // clear missing
                    val wasMissing = order.getMissingSince() != null
                    order.setMissingSince(null)

                    DB.save(order)

                    val property = if (outcome == Outcome.FILLED) "filled" else "canceled"
                    // E.g. FILLED on an order that has a missingSince value gives ["filled",
                    // "missingSince"]; on one without it, only ["filled"].
                    val properties = if (wasMissing) arrayOf(property, "missingSince") else arrayOf(property)

                    event(OrderUpdatedEvent(order, *properties))

                    logger.info { "Order $ident als $outcome markiert" }
                }
            }
        }
    }

    companion object {
        private val profileLocation = ProfileLocation.create()
        private val logger = KotlinLogging.logger { }
    }
}
