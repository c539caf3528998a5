/*
 * Tracks orders sent through TWS and sends new, replaced, cancelled and what-if orders. A
 * background coroutine holds an ORDER_POSITIONS connection and passes every event to
 * handleResponse. handleResponse turns open-order, status and error messages into OrderState
 * values, stores them per TWS order id in stateCache and publishes each change on stateChanges. An
 * order's context comes only from its open-order message, so a status for an id with no Active
 * entry in the cache is dropped. Placing walks an OrderTree recursively and registers each id in
 * placedOrderIds before sending it, and currentState answers from the cache.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.contract.ib.TwsContractCatalog
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

class TwsOrderManager(
    internal val contractManager: TwsContractCatalog
) : IOrderManager, Closeable {

    private val log = KotlinLogging.logger {}

    /**
     * Latest known state per TWS order id. An open-order message only adds an entry, while status
     * and error messages overwrite it.
     */
    private val stateCache = ConcurrentHashMap<Int, OrderState>()
    /**
     * Account taken from open-order messages and looked up again when a status message is mapped
     * to a state.
     */
    private val accountCache = ConcurrentHashMap<Int, String>()
    /**
     * Ids sent by placeWithOrderIds, so that handleError accepts an error for an order before any
     * open-order message has cached it.
     */
    private val placedOrderIds = ConcurrentHashMap.newKeySet<Int>()
    /**
     * The extra buffer lets tryEmit succeed without suspending while up to 64 values wait for slow
     * subscribers.
     */
    private val _stateChanges = MutableSharedFlow<OrderState>(extraBufferCapacity = 64)
    override val stateChanges: SharedFlow<OrderState> = _stateChanges.asSharedFlow()

    // Listener für Order-Events auf einer ORDER_POSITIONS-Connection.
    private val listenerJob = contractManager.launch {
        // The listener keeps this connection for its whole lifetime, and the finally block
        // releases it on normal end, on failure and on close.
        val con = contractManager.connectionProvider.acquire(TwsPurpose.ORDER_POSITIONS)
        log.debug { "Order-Event-Listener gestartet auf Connection ${con.hashCode()}" }
        try {
            con.events.dewrapExceptionAndThrow().collect { handleResponse(it) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that close really stops the coroutine. Any other
            // exception is logged and ends the listener for good, with no restart.
            throw e
        } catch (e: Exception) {
            log.error(e) { "Order-Event-Listener abgebrochen" }
        } finally {
            contractManager.connectionProvider.release(con)
            log.debug { "Order-Event-Listener gestoppt" }
        }
    }

    /**
     * Compares only the part before the first colon. For example, "12:" (written when permId is 0
     * or on rejection) matches any id whose part before the colon is 12.
     */
    override fun belongsTo(eventBrokerId: String, trackedBrokerId: String): Boolean =
        eventBrokerId.substringBefore(":") == trackedBrokerId.substringBefore(":")

    private suspend fun emitStateChange(state: OrderState) {
        // tryEmit returns false only when the buffer is full. Only then does emit suspend this
        // handler, which also holds up the listener, until space frees.
        if (!_stateChanges.tryEmit(state)) {
            log.warn { "Order-Event-Buffer voll (>64) – Subscriber zu langsam?" }
            _stateChanges.emit(state)
        }
    }

    internal suspend fun handleResponse(response: TwsResponse) {
        when (response) {
            is OpenOrderResponse -> handleOpenOrder(response)
            is OrderStatusResponse -> handleOrderStatus(response)
            is ErrorMessageResponse -> handleError(response)
            else -> Unit
        }
    }

    private suspend fun handleOpenOrder(r: OpenOrderResponse) {
        // Messages without an orderId or permId are ignored.
        val twsOrderId = r.orderId ?: return
        val permId = r.permId ?: return
        // The answer to a what-if check is no real order.
        if (r.whatIfInfoAndCommission.whatIf == true) return
        r.account?.let { accountCache[twsOrderId] = it }
        val brokerId = twsBrokerId(twsOrderId, permId)
        val context = r.toOrderTreeContext()
        val state = OrderState.Pending(brokerId, r.account, context)
        // Only the first open-order message for an id creates Pending. A repeated one neither
        // overwrites a newer status nor emits again.
        if (stateCache.putIfAbsent(twsOrderId, state) == null) {
            log.debug { "OpenOrder: orderId=$twsOrderId → $state" }
            emitStateChange(state)
        }
    }

    private suspend fun handleOrderStatus(r: OrderStatusResponse) {
        val twsOrderId = r.orderId ?: return
        // A missing permId counts as 0, which gives a brokerId of the form "12:" with no perm
        // part.
        val permId = r.permId ?: 0
        val brokerId = when {
            permId != 0 -> twsBrokerId(twsOrderId, permId)
            else -> "$twsOrderId:"
        }
        val accountId = accountCache[twsOrderId]
        // Only a cached Active state supplies a context. A missing or Rejected entry gives null,
        // and the update is skipped.
        val context = (stateCache[twsOrderId] as? OrderState.Active)?.context
        if (context == null) {
            log.warn { "OrderStatus für orderId=$twsOrderId ohne vorherigen OpenOrder im Cache – Status-Update wird übersprungen" }
            return
        }
        val state = r.mapOrderStatus(brokerId, accountId, context)
        // The state is replaced unconditionally but emitted only when it differs by equals, so
        // repeated identical statuses are not published again.
        val old = stateCache.put(twsOrderId, state)
        if (old != state) {
            log.debug {
                val oldStr = if (old != null) "$old → " else ""
                "OrderStatus: orderId=$twsOrderId $oldStr$state"
            }
            emitStateChange(state)
        }
    }

    private suspend fun handleError(r: ErrorMessageResponse) {
        // The request id of an error is read as an order id, and ids of zero or less are skipped.
        val twsOrderId = r.requestId ?: return
        if (twsOrderId <= 0) return
        // Errors for ids this manager neither cached nor placed are ignored.
        if (!stateCache.containsKey(twsOrderId) && twsOrderId !in placedOrderIds) return

        // Warnings are only logged and leave the cached state unchanged.
        if (isOrderWarning(r.errorCode)) {
            log.debug { "OrderWarning: orderId=$twsOrderId code=${r.errorCode} ${r.errorMessage}" }
            return
        }

        // After this overwrite the cache holds no Active context, so later status messages for
        // this id are skipped.
        val state = OrderState.Rejected("$twsOrderId:", r.errorMessage, r.errorCode)
        log.info { "OrderRejected: orderId=$twsOrderId code=${r.errorCode} ${r.errorMessage}" }
        stateCache[twsOrderId] = state
        emitStateChange(state)
    }

    internal suspend fun sendOrderToTws(
        order: Order,
        accountId: String?,
        transmit: Boolean = false,
        whatIf: Boolean = false,
        parentId: Int = 0,
        ocaGroup: String? = null,
        ocaType: Int = 0,
        orderId: Int
    ) {
        // A what-if order must also be marked for transmit.
        require(!whatIf || transmit) { "What-If order should have transmit flag set to TRUE." }
        require(order.legs.isNotEmpty()) { "Order must have at least one leg." }

        // Each send borrows a connection only for the duration of this block.
        contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            SendOrderToTws(order, this, orderId, ocaGroup, accountId, transmit, parentId, ocaType, whatIf)(con)
        }
    }

    /**
     * Contract details of every leg are fetched before a connection is borrowed. The order then
     * gets the connection's next valid id.
     */
    suspend fun check(order: Order, accountId: String? = null): Outcome<CheckResult, CheckError> {
        for (leg in order.legs) {
            contractManager.fetchContractDetails(leg.contract)
        }

        return contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            val state = con.state!!
            val orderId = state.getAndIncrementNextValidId()

            // The check is sent inside onSubscription, so its answer cannot arrive before the flow
            // is being collected. The first event matching the id is taken, and a wrapped failure
            // is thrown.
            val response = con.events
                .onSubscription { sendCheckOrder(order, accountId, orderId) }
                .first { matchesOrderResponse(it, orderId) }
                .getOrThrow()

            // An open-order answer becomes the check result, and an error becomes CheckError with
            // -1 when no code is given.
            when (response) {
                is OpenOrderResponse -> Ok(response.whatIfInfoAndCommission.toCheckResult())

                is ErrorMessageResponse -> Err(CheckError(response.errorCode ?: -1, response.errorMessage))

                else -> Err(CheckError(-1, "Unexpected response: ${response::class.simpleName}"))
            }
        }
    }

    /**
     * The orders are checked one after another, each with its own id. Equal orders share one map
     * key, so the last result wins.
     */
    suspend fun check(tree: OrderTree, accountId: String? = null): Map<Order, Outcome<CheckResult, CheckError>> =
        tree.allOrders().associateWith { check(it, accountId) }

    /**
     * Details for all legs of all orders are fetched before the connection is borrowed.
     */
    override suspend fun place(orderTree: OrderTree, accountId: String?, transmit: Boolean): TrackedOrders {
        val legs = orderTree.allOrders().flatMap { it.legs }
        for (leg in legs) {
            contractManager.fetchContractDetails(leg.contract)
        }

        return contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            placeOrdersOn(con, orderTree, accountId, transmit)
        }
    }

    override suspend fun fetchOpen(accountId: String?): Pair<OrderTree, TrackedOrders> {
        val provider = OpenOrdersProvider(contractManager.connectionProvider) { conId ->
            contractManager.getContractByConId(conId)
        }
        return provider.fetch(accountId)
    }

    /**
     * Active and NotTransmitted states are looked up by the order id inside their brokerId, and a
     * cached entry wins over the given state.
     */
    override suspend fun currentState(orderState: OrderState): OrderState = when (orderState) {
        is OrderState.Active -> stateCache[orderState.brokerId.twsOrderId()] ?: orderState
        is OrderState.NotTransmitted -> stateCache[orderState.brokerId.twsOrderId()] ?: orderState
        is OrderState.Rejected -> orderState
        is OrderState.NotFound -> orderState
    }

    /**
     * Every tracked order must have a state, otherwise `!!` throws.
     */
    override suspend fun currentState(placedOrders: TrackedOrders): TrackedOrders =
        TrackedOrders(placedOrders.orders.associateWith { currentState(placedOrders.getState(it)!!) })

    /**
     * Resends under the same order id with transmit set and returns Pending without waiting for a
     * reply from TWS.
     */
    override suspend fun replace(existingOrderState: OrderState.Active, newOrder: Order): OrderState {
        val cached = currentState(existingOrderState) as? OrderState.Active ?: existingOrderState
        val context = cached.context

        // This is the inverse of placeWithOrderIds, where type 2 stored true, 3 stored false and
        // no group stored null.
        val ocaType = when (context.withOverfillProtection) {
            null -> 0
            true -> 2
            false -> 3
        }
        sendOrderToTws(
            order = newOrder,
            accountId = cached.accountId,
            transmit = true,
            whatIf = false,
            parentId = context.parentBrokerId?.let { it.twsOrderId() } ?: 0,
            ocaGroup = context.ocaGroup,
            ocaType = ocaType,
            orderId = cached.brokerId.twsOrderId(),
        )

        return OrderState.Pending(cached.brokerId, cached.accountId, context)
    }

    override suspend fun cancel(orderState: OrderState.Active) {
        contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { con ->
            con.cancelOrderOf(orderState)
        }
    }

    internal suspend fun placeWithOrderIds(
        orderTree: OrderTree,
        accountId: String?,
        transmit: Boolean,
        parentId: Int?,
        ocaGroup: String?,
        ocaType: Int,
        ocaLastOrder: Order?,
        orderIdMap: Map<Order, Int>,
        contextMap: MutableMap<Order, OrderTreeContext>,
    ) {
        when (orderTree) {
            is OrderTree.Single -> {
                // orderIdMap must hold every order of the tree, or `!!` throws.
                val orderId = orderIdMap[orderTree.order]!!
                val effOcaGroup = orderTree.ocaGroupName ?: ocaGroup
                // A group named on the Single itself always uses type 2. An inherited group uses
                // the passed type, and no group uses 0.
                val effOcaType = when {
                    effOcaGroup == null -> 0
                    orderTree.ocaGroupName != null -> 2
                    else -> ocaType
                }
                // With parent P and OCA children A and B, P and A are sent untransmitted and B
                // transmits, because A differs from the group's last order.
                val isLast = when {
                    effOcaGroup != null && parentId != null && parentId != 0 ->
                        ocaLastOrder != null && orderTree.order == ocaLastOrder &&
                                transmit && orderTree.children.isEmpty()

                    else -> transmit && orderTree.children.isEmpty()
                }

                // The parent id is stored as "id:". Overfill protection is false only for type 3
                // and null when there is no group.
                contextMap[orderTree.order] = OrderTreeContext(
                    parentBrokerId = parentId?.takeIf { it > 0 }?.let { "$it:" },
                    ocaGroup = effOcaGroup,
                    withOverfillProtection = effOcaGroup?.let { effOcaType != 3 },
                )

                // The id is registered before sending, so an error arriving during the send is not
                // ignored.
                placedOrderIds += orderId
                sendOrderToTws(
                    order = orderTree.order, accountId = accountId, transmit = isLast,
                    parentId = parentId ?: 0, ocaGroup = effOcaGroup, ocaType = effOcaType, orderId = orderId
                )
                // Children take this order as parent with the OCA settings reset, and only the
                // last child inherits transmit.
                for (child in orderTree.children) {
                    placeWithOrderIds(child, accountId, transmit && child === orderTree.children.last(), orderId, null, 0, null, orderIdMap, contextMap)
                }
            }

            is OrderTree.Group -> {
                for (child in orderTree.children) {
                    // Without a parent every child gets transmit, while under a parent only the
                    // last child does.
                    val childTransmit = transmit && (parentId == null || parentId == 0 || child === orderTree.children.last())
                    placeWithOrderIds(child, accountId, childTransmit, parentId, ocaGroup, ocaType, ocaLastOrder, orderIdMap, contextMap)
                }
            }

            is OrderTree.OcaGroup -> {
                // Every child gets the group's name and type, plus the last order, which decides
                // which child transmits.
                val last = lastOrder(orderTree)
                val effOcaType = if (orderTree.withOverfillProtection) 2 else 3
                for (child in orderTree.children) {
                    placeWithOrderIds(child, accountId, transmit, parentId, orderTree.name, effOcaType, last, orderIdMap, contextMap)
                }
            }
        }
    }

    /**
     * Follows the last child down to its deepest order. A Single with no children gives its own
     * order, and an empty group gives null.
     */
    private fun lastOrder(tree: OrderTree): Order? = when (tree) {
        is OrderTree.Single -> tree.children.lastOrNull()?.let(::lastOrder) ?: tree.order
        is OrderTree.Group -> tree.children.lastOrNull()?.let(::lastOrder)
        is OrderTree.OcaGroup -> tree.children.lastOrNull()?.let(::lastOrder)
    }

    /**
     * Only the listener stops, and the caches and stateChanges stay as they are.
     */
    override fun close() {
        listenerJob.cancel()
    }
}
