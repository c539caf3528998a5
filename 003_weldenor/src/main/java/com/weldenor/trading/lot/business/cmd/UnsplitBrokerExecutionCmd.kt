/*
 * Merges several associations that share the same Flex and TWS executions back into one. The first
 * association in the list is kept and given the summed quantity, and the others are removed from
 * the broker executions' association lists and deleted. Events for the deleted, updated and broker
 * records are gathered inside collectEvents. The delete and the save then run in one database
 * transaction.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.cmd.ext.retryOnConflict
import com.weldenor.trading.lot.business.cmd.ext.checkQty
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.event.ExecutionAssociationDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionAssociationUpdatedEvent
import com.weldenor.trading.lot.business.event.IbFlexExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.IbTwsExecutionUpdatedEvent
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.DB

import mu.KotlinLogging

class UnsplitBrokerExecutionCmd(val associations: List<ExecutionAssociationDB>) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * refreshRoots runs before the block, so every association and each linked broker execution is
     * handed to retryOnConflict.
     */
    fun execute() = retryOnConflict(*refreshRoots()) {
        collectEvents {
            require(associations.isNotEmpty()) {
                "Can't unsplit an empty list of ExecutionAssociations"
            }
            // A null uuid counts as a distinct value, so the check also passes when no association
            // has a Flex execution. It fails when only some of them have one.
            require(associations.map { it.ibFlexExecution?.uuid }.distinct().count() == 1) {
                "can split because different broker executions"
            }
            require(associations.map { it.ibTwsExecution?.getUuid() }.distinct().count() == 1) {
                "can split because different broker executions"
            }
            require(associations.all { it.execution == null }) { "Can only unsplit unassigned Executions" }
            val association = associations.first()
            val assicationsToDelete = associations.filter { it != association }
            // With quantities 30, 50 and 20, the kept first association ends up with 100.
            association.quantity = associations.fold(XBigNum.ZERO) { acc, it -> acc + it.quantity }
            // All associations share the same broker executions, so every pass prunes the same
            // lists and leaves only the kept association in them.
            assicationsToDelete.forEach { ex ->
                ex.ibFlexExecution?.associations?.removeAll(assicationsToDelete)
                ex.ibTwsExecution?.getAssociations()?.removeAll(assicationsToDelete)
                event(ExecutionAssociationDeletedEvent(ex))
            }
            event(ExecutionAssociationUpdatedEvent(association, "quantity"))
            association.ibFlexExecution?.also {
                event(IbFlexExecutionUpdatedEvent(it, "associations"))
            }
            association.ibTwsExecution?.also {
                event(IbTwsExecutionUpdatedEvent(it, "associations"))
            }
            // checkQty runs after the in-memory merge and pruning but before anything is written.
            association.ibFlexExecution?.checkQty()
            association.ibTwsExecution?.checkQty()

            // Deleting and saving in one transaction commits both changes together.
            DB.beginTransaction().use { tx ->
                DB.deleteAll(assicationsToDelete)
                DB.save(association)
                tx.commit()
            }
            logger.info { "Grouped: $association" }
            this@UnsplitBrokerExecutionCmd
        }
    }

    /**
     * The list can contain the same broker execution several times, since many associations point
     * to it.
     */
    private fun refreshRoots() =
        (associations + associations.mapNotNull { it.ibFlexExecution } + associations.mapNotNull { it.ibTwsExecution })
            .toTypedArray()
}
