package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onStart

/**
 * Represents the current lifecycle state of an [Order].
 */
sealed class OrderState {

    /** Returns `true` if this state is final (Filled, Cancelled, Rejected, etc.) */
    open fun isTerminal(): Boolean = false

    /** Gets the current state for this order as of the request time. */
    suspend fun currentState(): OrderState? = ContractManager.orders.currentState(this)

    /** Live state updates for this order, starting with current state. */
    fun stateFlow(): Flow<OrderState> {
        // The when is exhaustive over the sealed hierarchy, so adding a new direct subclass of
        // OrderState fails to compile here until it is handled. NotFound has no broker id and
        // yields an empty flow, so it never emits even itself.
        val brokerId = when (this) {
            is NotFound -> return emptyFlow()
            is NotTransmitted -> brokerId
            is Active -> brokerId
            is Rejected -> brokerId
        }
        // stateChanges is subscribed only when the returned flow is collected; onStart emits this
        // state first, so collectors always see the starting state before any change.
        val orders = ContractManager.orders
        // Events are matched through belongsTo rather than by equal ids, so states of other orders
        // that belongsTo relates to this id are also delivered. NotFound events are always
        // dropped.
        return orders.stateChanges
            .filter { event ->
                when (event) {
                    is Active -> orders.belongsTo(event.brokerId, brokerId)
                    is Rejected -> orders.belongsTo(event.brokerId, brokerId)
                    is NotTransmitted -> orders.belongsTo(event.brokerId, brokerId)
                    is NotFound -> false
                }
            }
            .onStart { emit(this@OrderState) }
    }

    /** Order has been captured locally but hasn't been sent to the broker */
    data class NotTransmitted(
        val brokerId: String
    ) : OrderState()

    /** Order is sent/accepted by the broker and is either working or partially/fully filled. */
    sealed class Active : OrderState() {
        /**
         * Every Active subtype must supply these three values; accountId may be null.
         */
        abstract val brokerId: String
        abstract val accountId: String?
        abstract val context: OrderTreeContext

        /** Attempts to replace this order with [newOrder]. */
        suspend fun replace(newOrder: Order): OrderState? = ContractManager.orders.replace(this, newOrder)

        /** Attempts to cancel this order via broker. */
        suspend fun cancel() {
            ContractManager.orders.cancel(this)
        }
    }

    /** Order accepted by broker but pending activation. */
    data class Pending(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext
    ) : Active()

    /** Order is held by broker. */
    data class Held(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext
    ) : Active()

    /** Order submitted to exchange but no fills yet. */
    data class Submitted(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext
    ) : Active()

    /** Some quantity filled; remaining [remaining] still active. */
    data class PartiallyFilled(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext,
        val filled: XBigNum,
        val remaining: XBigNum,
        val avgFillPrice: XBigNum
    ) : Active()

    /** Order fully filled; no remaining quantity. */
    data class Filled(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext,
        val avgFillPrice: XBigNum,
        val totalQuantity: XBigNum
    ) : Active() {
        /**
         * Filled stays a subtype of Active, so replace and cancel remain callable on it even
         * though it is terminal.
         */
        override fun isTerminal(): Boolean = true
    }

    /** Order partially filled then cancelled; [filled] is final executed qty. */
    data class PartiallyCancelled(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext,
        val filled: XBigNum,
        val avgFillPrice: XBigNum
    ) : Active() {
        override fun isTerminal(): Boolean = true
    }

    /** Order cancelled before any fill. */
    data class Cancelled(
        override val brokerId: String,
        override val accountId: String?,
        override val context: OrderTreeContext
    ) : Active() {
        override fun isTerminal(): Boolean = true
    }

    /** Order rejected by broker/exchange (pre-active). */
    data class Rejected(
        val brokerId: String,
        val reason: String,
        val errorCode: Int? = null
    ) : OrderState() {
        /**
         * Rejected is not Active, so it carries no account or context and cannot be replaced or
         * cancelled.
         */
        override fun isTerminal(): Boolean = true
    }

    /** Broker ID not found in repository. */
    data object NotFound : OrderState() {
        override fun isTerminal(): Boolean = true
        /**
         * A data object already prints its name; this pins the text so logs keep reading NotFound.
         */
        override fun toString(): String = "NotFound"
    }
}
