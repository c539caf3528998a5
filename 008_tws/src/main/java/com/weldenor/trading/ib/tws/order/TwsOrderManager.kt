package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderFeature
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.ib.tws.api.TwsDisconnectedException
import com.weldenor.trading.ib.tws.api.TwsTransport
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.contract.ib.TwsContractCatalog
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TwsOrderManager(private val contractManager: TwsContractCatalog) : IOrderManager, AutoCloseable {

    private val log = KotlinLogging.logger {}

    /** Einheitlicher Cache: orderId → letzter bekannter Zustand (OpenOrder + OrderStatus + konstruierte Zustände). */
    private val stateCache = HashMap<Int, OrderState>()

    /** Account je Order – OrderStatus liefert ihn nicht mit. */
    private val accountCache = HashMap<Int, String>()

    /** Laufende Platzier-/Modify-/Cancel-Operationen je orderId → erlaubt Fehler sauber zuzuordnen. */
    private val pendingOps = HashMap<Int, PendingOp>()

    /** orderIds laufender What-If-Prüfungen – deren openOrder ist keine echte Order. */
    private val whatIfIds = HashSet<Int>()

    private val cacheMutex = Mutex()

    private val _stateChanges = MutableSharedFlow<OrderState>(replay = 0, extraBufferCapacity = 64)

    /** Senke aller asynchron einlaufenden Order-Zustandsänderungen (OpenOrder/OrderStatus/Error). */
    override val stateChanges: SharedFlow<OrderState> = _stateChanges.asSharedFlow()

    /** Hört auf einer eigenen Verbindung auf Order-Events, bis sie endet oder der Manager geschlossen wird. */
    private val listenerJob: Job = contractManager.launch {
        val con = contractManager.connectionProvider.acquire(TwsPurpose.ORDER_POSITIONS)
        log.debug { "Order-Event-Listener gestartet auf Connection ${con.hashCode()}" }
        try {
            con.events.collect { result -> result.getOrNull()?.let { handleResponse(it) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: TwsDisconnectedException) {
            log.info { "Order-Event-Listener beendet: Verbindung ist zu Ende (${e.message})" }
        } catch (e: Exception) {
            log.error(e) { "Order-Event-Listener abgebrochen" }
        } finally {
            // The connection is released in every exit path: normal end, disconnect, error or
            // cancel.
            contractManager.connectionProvider.release(con)
            log.debug { "Order-Event-Listener gestoppt" }
        }
    }

    private enum class OpKind { PLACE, REPLACE, CANCEL }
    private class PendingOp(val kind: OpKind, val before: OrderState?)

    /** Zwei Broker-Kennungen "orderId:permId" gehören zusammen, wenn ihre orderId übereinstimmt. */
    override fun belongsTo(eventBrokerId: String, trackedBrokerId: String): Boolean =
        eventBrokerId.substringBefore(":") == trackedBrokerId.substringBefore(":")

    private suspend fun emitStateChange(state: OrderState) {
        /**
         * tryEmit fails only when the 64-slot buffer is full. The suspending emit then applies
         * backpressure to the listener instead of dropping the event.
         */
        if (!_stateChanges.tryEmit(state)) {
            log.warn { "Order-Event-Buffer voll (>64) – Subscriber zu langsam?" }
            _stateChanges.emit(state)
        }
    }

    // --- callback handlers ------------------------------------------------------------------

    /** Leitet eingehende TWS-Antworten an den passenden Handler weiter; alle anderen werden ignoriert. */
    private suspend fun handleResponse(response: TwsResponse) {
        when (response) {
            is OpenOrderResponse -> handleOpenOrder(response)
            is OrderStatusResponse -> handleOrderStatus(response)
            is ErrorMessageResponse -> handleError(response)
            else -> Unit
        }
    }

    private suspend fun handleOpenOrder(response: OpenOrderResponse) {
        val orderId = response.orderId ?: return
        val permId = response.permId ?: return
        // Antworten auf What-If-Prüfungen werden nicht als Order geführt.
        if (cacheMutex.withLock { whatIfIds.remove(orderId) }) return
        response.account?.let { account -> cacheMutex.withLock { accountCache[orderId] = account } }
        val brokerId = twsBrokerId(orderId, permId)
        val context = response.toOrderTreeContext()

        val state = OrderState.Pending(brokerId, response.account, context)
        val (previous, updated) = cacheMutex.withLock {
            // Any openOrder ends a pending place, replace or cancel, so later errors for this
            // orderId are no longer attributed to that operation.
            pendingOps.remove(orderId)
            val existing = stateCache[orderId]
            val next = when {
                // Neuanlage: noch kein Eintrag, eine noch nicht gesendete Order oder ein Pending
                // ohne permId – der openOrder-Callback liefert die vollständige Identität.
                existing == null || existing is OrderState.NotTransmitted ||
                        (existing is OrderState.Pending && existing.brokerId.endsWith(":")) -> state
                // Bestehende aktive Order behält ihren Zustand, bekommt aber die aktuelle
                // Broker-Kennung, den Account und den aus OpenOrder gelesenen Context.
                existing is OrderState.Active -> withIdentity(existing, brokerId, response.account ?: existing.accountId, context)
                else -> existing
            }
            stateCache[orderId] = next
            existing to next
        }
        // Zustand unverändert → kein Event emittieren.
        if (previous == updated) return

        log.debug { "OpenOrder: orderId=$orderId ${if (previous != null) "$previous → " else ""}$updated" }
        emitStateChange(updated)
    }

    /** Überträgt Broker-Kennung, Account und Context auf den bestehenden aktiven Zustand. */
    private fun withIdentity(active: OrderState.Active, brokerId: String, accountId: String?,
                             context: OrderTreeContext): OrderState.Active = when (active) {
        is OrderState.Pending -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
        is OrderState.Held -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
        is OrderState.Submitted -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
        is OrderState.PartiallyFilled -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
        is OrderState.Filled -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
        is OrderState.PartiallyCancelled -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
        is OrderState.Cancelled -> active.copy(brokerId = brokerId, accountId = accountId, context = context)
    }

    private suspend fun handleOrderStatus(response: OrderStatusResponse) {
        val orderId = response.orderId ?: return
        // A missing permId is treated as 0 and yields brokerId "orderId:", the same form as the
        // pre-send placeholder.
        val permId = response.permId ?: 0
        val brokerId = if (permId != 0) twsBrokerId(orderId, permId) else "$orderId:"
        val accountId = cacheMutex.withLock { accountCache[orderId] }

        // Nur bekannte Orders aktualisieren – ohne vorherigen OpenOrder fehlt der Context.
        val previousActive = cacheMutex.withLock { stateCache[orderId] as? OrderState.Active }
        // Without a prior Active entry there is no OrderTreeContext to attach. That covers
        // unknown, NotTransmitted and Rejected orders alike.
        if (previousActive == null) {
            log.warn { "OrderStatus für orderId=$orderId ohne vorherigen OpenOrder im Cache – Status-Update wird übersprungen" }
            return
        }
        val state = mapOrderStatus(response, brokerId, accountId, previousActive.context)
            .withPartialFillOnCancel(response, previousActive)

        val previous = cacheMutex.withLock {
            pendingOps.remove(orderId)
            stateCache.put(orderId, state)
        }
        if (previous == state) return

        log.debug { "OrderStatus: orderId=$orderId ${if (previous != null) "$previous → " else ""}$state" }
        emitStateChange(state)
    }

    /**
     * Ein [OrderState.Cancelled] mit bereits ausgeführter Menge wird zu [OrderState.PartiallyCancelled].
     * Menge und Durchschnittspreis kommen aus der Antwort oder, falls dort nicht positiv, aus dem
     * vorherigen [OrderState.PartiallyFilled]. Ohne ausgeführte Menge bleibt es [OrderState.Cancelled].
     */
    private fun OrderState.Active.withPartialFillOnCancel(
        response: OrderStatusResponse,
        previous: OrderState.Active
    ): OrderState.Active {
        if (this !is OrderState.Cancelled) return this
        val before = previous as? OrderState.PartiallyFilled
        // A positive filled amount from the response wins, then the previous PartiallyFilled
        // amount. If neither exists, the state stays a plain Cancelled.
        val filled = response.filled?.takeIf { it > XBigNum.ZERO } ?: before?.filled ?: return this
        // The average price falls back to ZERO when neither source has a positive value, but only
        // after a filled amount was found.
        val avgPrice = response.avgFillPrice?.takeIf { it > XBigNum.ZERO } ?: before?.avgFillPrice ?: XBigNum.ZERO
        return OrderState.PartiallyCancelled(brokerId, accountId, context, filled, avgPrice)
    }

    private suspend fun handleError(response: ErrorMessageResponse) {
        val orderId = response.requestId ?: return
        // A requestId of zero or less means the error is not tied to an order.
        if (orderId <= 0) return  // Fehler ohne Orderbezug
        // Errors for orderIds never seen in the cache are dropped.
        val existing = cacheMutex.withLock { stateCache[orderId] } ?: return

        val code = response.errorCode
        val op = cacheMutex.withLock { pendingOps[orderId] }

        // Code 2102 sowie jeder Nicht-Warnungs-Fehler während eines REPLACE gilt als abgelehnte Änderung.
        val isModifyRejection = code == 2102 || (op?.kind == OpKind.REPLACE && !isOrderWarning(code))

        // Reine Warnungen ändern den Auftrag nicht.
        if (!isModifyRejection && isOrderWarning(code)) {
            log.debug { "OrderWarning: orderId=$orderId code=$code ${response.errorMessage}" }
            return
        }

        // Ein Endzustand wird durch keinen Fehler mehr überschrieben.
        if (existing.isTerminal()) {
            log.debug { "OrderError nach Endzustand ignoriert: orderId=$orderId code=$code ${response.errorMessage} – bleibt ${existing::class.simpleName}" }
            cacheMutex.withLock { pendingOps.remove(orderId) }
            return
        }

        // With a CANCEL pending, every non-warning error counts as a cancel rejection, and the
        // order keeps its current state.
        if (op?.kind == OpKind.CANCEL || isCancelRejection(code)) {
            // Cancel wurde nicht angenommen → Order besteht unverändert weiter.
            log.warn { "OrderCancelRejected: orderId=$orderId code=$code ${response.errorMessage} – Order bleibt ${existing::class.simpleName}" }
            cacheMutex.withLock { pendingOps.remove(orderId) }
            return
        }
        // Reached only when no REPLACE is pending and the code is not 2102. The order is treated
        // as rejected outright.
        if (!isModifyRejection && op?.kind != OpKind.REPLACE) {
            // Fehler ohne laufende Änderung = TWS hat die Order abgelehnt.
            val state = OrderState.Rejected("$orderId:", response.errorMessage, response.errorCode)
            log.info { "OrderRejected: orderId=$orderId code=$code ${response.errorMessage}" }
            cacheMutex.withLock { pendingOps.remove(orderId); stateCache[orderId] = state }
            emitStateChange(state)
            return
        }

        // Modify abgelehnt → der Zustand vor der Änderung bleibt gültig.
        val before = op?.before ?: existing
        log.warn {
            "OrderModifyRejected: orderId=$orderId code=$code ${response.errorMessage} – Order bleibt ${before::class.simpleName}"
        }
        cacheMutex.withLock { pendingOps.remove(orderId); stateCache[orderId] = before }
        emitStateChange(before)
    }

    // --- public API --------------------------------------------------------------------------

    /**
     * Prüft die TWS-Vorgaben einer Order und liefert `true`, wenn sie außerhalb der regulären Handelszeiten laufen darf.
     *
     * Geprüft wird:
     * - die Order hat mindestens ein Leg
     * - die Handelszeiten sind RTH oder EXT
     * - bei mehreren Legs zeigen alle auf denselben Underlying
     *
     * @throws [UnsupportedOrderException] bei Handelszeiten, die TWS nicht abbilden kann.
     * @throws [IllegalArgumentException]   ohne Legs, bei nicht unterstützten Kontrakten oder verschiedenen Underlyings
     */
    private fun validateForTws(order: Order): Boolean {

        // Validation runs before any ID is reserved or sent, so an invalid tree leaves no partial
        // state.
        if(order.legs.isEmpty()){
            throw IllegalArgumentException("Order must have at least one leg.")
        }

        val extendedHours = when (order.tradingHours) {
            TradingHours.RTH -> false
            TradingHours.RTH_PRE, TradingHours.RTH_POST -> throw UnsupportedOrderException(
                "TWS: Handelszeiten ${order.tradingHours} — nur RTH oder Pre+Post zusammen (EXT) möglich",
                OrderFeature.TRADING_HOURS
            )
            TradingHours.EXT -> true
        }

        if(order.legs.size > 1) {
            val underlyings = order.legs.map { newLeg ->
                when (newLeg.contract) {
                    is Stock -> newLeg.contract as Underlying
                    is Index -> newLeg.contract as Underlying
                    is Option -> (newLeg.contract as Option).underlying
                    else -> throw IllegalArgumentException("Unsupported contract type: ${newLeg.contract::class.simpleName}")
                }
            }

            // Stocks and indices count as their own underlying, and options count as their
            // option's underlying. Comparing the distinct set therefore spans mixed stock and
            // option legs.
            if( underlyings.distinct().size != 1 ) {
                throw IllegalArgumentException("All legs must point to the same underlying.")
            }
        }
        return extendedHours
    }

    /**
     * Sendet einen einzelnen [Order] an TWS.
     *
     * @param accountId          TWS Konto (optional; `null` für den Standard-Account)
     * @param transmit           `true` falls die Order verbindlich an TWS gesendet werden soll
     * @param whatIf             `true` wenn nur das Ergebnis und die Konsequenzen von TWS
     *                           erfragt werden. Nur erlaubt, wenn [transmit] ebenso `true` ist.
     * @param parentId           0 oder die [orderId] der Parent-Order
     * @param ocaGroup           Name der OneCancelsAll-Gruppe, falls die Order zu einer gehört.
     * @param ocaType            Verhalten der restlichen Orders in der OCA-Gruppe:
     *                           0=no OCA
     *                           1=cancel with block
     *                           2=reduce with block
     *                           3=reduce without block.
     * @param orderId            ID der Order bei TWS.
     * @param transport          Ein optional vorher reservierter [TwsTransport].
     *
     * @throws IllegalArgumentException `whatIf == true` und `transmit == false`
     *
     * @see validateForTws
     */
    internal suspend fun sendOrderToTws(
        order: Order,
        accountId: String?,
        transmit: Boolean = false,
        whatIf: Boolean = false,
        parentId: Int = 0,
        ocaGroup: String? = null,
        ocaType: Int = 0,
        orderId: Int,
        transport: TwsTransport?=null,
    ) {

        // A What-If order without transmit would never be evaluated, so this combination is
        // refused up front.
        if(whatIf && !transmit) throw IllegalArgumentException("What-If order should have transmit flag set to TRUE.")

        val extendedHours = validateForTws(order)

        contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { connection ->
            connection.placeOrderOnConnection(
                this, order, orderId, ocaGroup, accountId, transmit, parentId, extendedHours, ocaType, whatIf,transport)
        }
    }

    /**
     * What-If-Prüfung bei TWS: fragt Kosten und Kapitalbindung einer Order ab.
     */
    suspend fun check(order: Order, accountId: String? = null): Outcome<CheckResult, CheckError> {
        // Kontraktdetails aller Legs vorab laden.
        for (leg in order.legs) contractManager.fetchContractDetails(leg.contract)
        return contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { conn ->
            val id = conn.state!!.getAndIncrementNextValidId()
            cacheMutex.withLock { whatIfIds.add(id) }
            // The order is sent inside onSubscription so the subscription is active first. A fast
            // reply would otherwise be missed before first() starts collecting.
            val response = conn.events
                .onSubscription { sendOrderToTws(order, accountId, transmit = true, whatIf = true, orderId = id) }
                .first { result ->
                    result.isFailure || when (val it = result.getOrNull()) {
                        is OpenOrderResponse -> it.orderId == id
                        is ErrorMessageResponse -> it.requestId == id
                        else -> false
                    }
                }
                .getOrThrow()
            when (response) {
                is OpenOrderResponse -> Ok(response.whatIfInfoAndCommission.toCheckResult())
                is ErrorMessageResponse -> Err(CheckError(response.errorCode ?: -1, response.errorMessage))
                else -> Err(CheckError(-1, "Unexpected response: ${response::class.simpleName}"))
            }
        }
    }

    /** What-If-Prüfung für jede Order eines Baums. */
    suspend fun check(tree: OrderTree, accountId: String? = null): Map<Order, Outcome<CheckResult, CheckError>> =
        tree.allOrders().associateWith { check(it, accountId) }

    /**
     * Sendet einen [OrderTree] an TWS.
     */
    override suspend fun place(orderTree: OrderTree, accountId: String?, transmit: Boolean): TrackedOrders {

        // Every order in the tree is validated before any contract is fetched or ID reserved.
        orderTree.allOrders().forEach { o-> validateForTws(o) }

        // Kontraktdetails aller Legs vorab laden.
        for (leg in orderTree.allOrders().flatMap { it.legs }) {
            contractManager.fetchContractDetails(leg.contract)
        }
        return contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { connection ->
            val communicationState = connection.state!!
            // IDs for the whole tree are reserved up front so that children can reference the
            // parent ID while sending in order.
            val orderIdMap = orderTree.allOrders().associateWith { communicationState.getAndIncrementNextValidId() }
            val contextMap = mutableMapOf<Order, OrderTreeContext>()
            val sent = mutableListOf<Order>()
            placeWithOrderIds(orderTree, accountId, transmit, null, null, 0, null,
                orderIdMap, contextMap, connection.transport, sent)
            // getValue cannot fail, because placeWithOrderIds wrote a cache entry for every
            // reserved ID before sending. A concurrent error or callback may already have replaced
            // the initial state, so the map reflects the latest cached state.
            TrackedOrders(cacheMutex.withLock { orderIdMap.mapValues { (_, orderId) -> stateCache.getValue(orderId) } })
        }
    }

    /**
     * Holt die offenen Orders von TWS.
     */
    override suspend fun fetchOpen(accountId: String?): Pair<OrderTree, TrackedOrders>? =
        OpenOrdersProvider(contractManager.connectionProvider) { id -> contractManager.getContractByConId(id) }.fetch(accountId)

    /** Liefert den zuletzt bekannten Zustand zu [orderState]; ohne Cache-Eintrag bleibt er unverändert. */
    override suspend fun currentState(orderState: OrderState): OrderState {
        val state = when (orderState) {
            is OrderState.Active -> cacheMutex.withLock { stateCache[twsOrderId(orderState.brokerId)] }
            is OrderState.NotTransmitted -> cacheMutex.withLock { stateCache[twsOrderId(orderState.brokerId)] }
            is OrderState.Rejected -> return orderState
            is OrderState.NotFound -> return orderState
        }
        return state ?: orderState
    }

    /** Aktualisiert alle Zustände in [placedOrders] aus dem Cache. */
    override suspend fun currentState(placedOrders: TrackedOrders): TrackedOrders =
        TrackedOrders(placedOrders.orders.associateWith { currentState(placedOrders.getState(it)!!) })

    /**
     * Ersetzt die bestehende TWS-Order unter derselben orderId durch [newOrder].
     */
    override suspend fun replace(existingOrderState: OrderState.Active, newOrder: Order): OrderState {

        // The freshest cached Active state supplies context and account. The caller's copy is only
        // a fallback.
        val cached = currentState(existingOrderState) as? OrderState.Active ?: existingOrderState
        val context = cached.context
        val accountId = cached.accountId
        // ocaType mirrors the OCA flags: null means no OCA (0), true means reduce with block (2),
        // false means reduce without block (3). This is the inverse of the mapping in
        // placeWithOrderIds.
        val securedSide = when (context.withOverfillProtection) {
            null -> 0
            true -> 2
            false -> 3
        }
        val storedOrderId = twsOrderId(cached.brokerId)
        // The pre-replace state is saved first, so a rejection error can restore it.
        cacheMutex.withLock { pendingOps[storedOrderId] = PendingOp(OpKind.REPLACE, cached) }
        sendOrderToTws(
            newOrder,
            accountId,
            transmit = true,
            whatIf = false,
            parentId = context.parentBrokerId?.let(::twsOrderId) ?: 0,
            ocaGroup = context.ocaGroup,
            ocaType = securedSide,
            orderId = storedOrderId,
        )
        // A Pending state is returned right away. The actual outcome arrives later through
        // stateChanges.
        return OrderState.Pending(cached.brokerId, accountId, context)
    }

    override suspend fun cancel(orderState: OrderState.Active) {
        val waitId = twsOrderId(orderState.brokerId)
        // Der Zustand vor dem Cancel bleibt gültig, falls TWS den Cancel ablehnt.
        cacheMutex.withLock { pendingOps[waitId] = PendingOp(OpKind.CANCEL, stateCache[waitId] ?: orderState) }
        contractManager.connectionProvider.withConnection(TwsPurpose.ORDER_POSITIONS) { connection ->
            connection.sendRequest(CancelOrderRequest(waitId))
        }
    }

    /**
     * Sendet einen [OrderTree] rekursiv an TWS.
     *
     * @param accountId          TWS Konto (optional; `null` für den Standard-Account)
     * @param transmit           `true` falls die Orders verbindlich an TWS gesendet werden sollen
     * @param parentId           `null`, 0 oder die orderId der Parent-Order
     * @param ocaGroup           Name der umgebenden OCA-Gruppe
     * @param ocaType            Verhalten der restlichen Orders in der OCA-Gruppe:
     *                           0=no OCA
     *                           1=cancel with block
     *                           2=reduce with block
     *                           3=reduce without block.
     * @param ocaLastOrder       Die letzte Order der umgebenden OCA-Gruppe.
     * @param transport          Der für alle Orders verwendete [TwsTransport].
     * @param sent               Sammelt alle bereits erfolgreich gesendeten Orders.
     * @throws OrderTreePartiallySentException wenn eine Order nicht gesendet werden konnte.
     */
    private suspend fun placeWithOrderIds(
        orderTree: OrderTree, accountId: String?, transmit: Boolean, parentId: Int?,
        ocaGroup: String?, ocaType: Int, ocaLastOrder: Order?, orderIdMap: Map<Order, Int>, contextMap: MutableMap<Order, OrderTreeContext>,
        transport: TwsTransport, sent: MutableList<Order>
    ) {

        when (orderTree) {
            is OrderTree.Single -> {
                // The ID was reserved for every order of the tree before sending started, so a
                // missing entry here means the tree changed in between.
                val assignedId = orderIdMap[orderTree.order]!!
                val childOcaGroup = orderTree.ocaGroupName ?: ocaGroup
                val childOcaType = when {
                    childOcaGroup == null -> 0
                    // A group named on this order itself always uses type 2. An inherited group
                    // keeps the enclosing type.
                    orderTree.ocaGroupName != null -> 2
                    else -> ocaType
                }
                // Nur Blätter werden mit transmit gesendet; in einer OCA-Gruppe unter einem Parent nur die letzte Order.
                val shouldTransmitNow = if (childOcaGroup != null && parentId != null && parentId != 0) {
                    orderTree.order == ocaLastOrder && transmit && orderTree.children.isEmpty()
                } else {
                    transmit && orderTree.children.isEmpty()
                }
                // A parentId of null or 0 means no parent.
                val parentBrokerId = parentId?.takeIf { it > 0 }?.let { "$it:" }
                val context = OrderTreeContext(
                    parentBrokerId = parentBrokerId,
                    ocaGroup = childOcaGroup,
                    withOverfillProtection = if (childOcaGroup != null) childOcaType != 3 else null,
                )
                contextMap[orderTree.order] = context
                // Eintrag VOR dem Senden anlegen, damit der openOrder-Callback die Order als bekannt findet.
                val brokerId = "$assignedId:"
                val initial: OrderState =
                    if (transmit) OrderState.Pending(brokerId, accountId, context) else OrderState.NotTransmitted(brokerId)
                // This must run before sendOrderToTws. Otherwise an openOrder callback arriving
                // quickly on the listener connection finds no entry, and a later OrderStatus is
                // skipped as unknown.
                cacheMutex.withLock {
                    stateCache[assignedId] = initial
                    pendingOps[assignedId] = PendingOp(OpKind.PLACE, null)
                    accountId?.let { account -> accountCache[assignedId] = account }
                }
                try {
                    sendOrderToTws(
                        order = orderTree.order, accountId = accountId, transmit = shouldTransmitNow,
                        parentId = parentId ?: 0, ocaGroup = childOcaGroup,
                        ocaType = childOcaType, orderId = assignedId, transport = transport
                    )
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Throwable) {
                    // The snapshot is copied because sent keeps growing, and the exception must
                    // show exactly the orders sent before this failure. An unsent order is any
                    // tree order not in sent, including the one that just failed.
                    val sentBeforeFailure = sent.toList()
                    val unsentAfterFailure = orderIdMap.keys.filterNot { it in sent }
                    // If the generation differs from the current connection's generation, the
                    // connection was re-established in between. The caller can then tell that
                    // already sent orders may belong to a previous session.
                    val generation = transport.generation
                    val currentGeneration = contractManager.connectionProvider
                        .withConnection(TwsPurpose.ORDER_POSITIONS) { it.transport.generation }
                    throw OrderTreePartiallySentException(
                        sentBeforeFailure,
                        unsentAfterFailure,
                        generation,
                        currentGeneration,
                        cause,
                    )
                }
                sent.add(orderTree.order)
                orderTree.children.forEach { child ->
                    placeWithOrderIds(
                        orderTree = child, accountId = accountId, transmit = transmit, parentId = assignedId,
                        ocaGroup = null, ocaType = 0, ocaLastOrder = null, orderIdMap = orderIdMap,
                        contextMap = contextMap, transport = transport, sent = sent
                    )
                }
            }
            is OrderTree.Group -> orderTree.children.forEach { child ->
            placeWithOrderIds(
                orderTree = child, accountId = accountId, transmit = transmit, parentId = parentId,
                ocaGroup = ocaGroup, ocaType = ocaType, ocaLastOrder = ocaLastOrder, orderIdMap = orderIdMap,
                contextMap = contextMap, transport = transport, sent = sent
            )
        }
            is OrderTree.OcaGroup -> {
                val effectiveLastOrder = orderTree.lastOrder()
                // withOverfillProtection maps to reduce with block (2). Without it, the type is
                // reduce without block (3).
                val childOcaType = if (orderTree.withOverfillProtection) { 2 } else { 3 }
                orderTree.children.forEach { child -> placeWithOrderIds(
                    orderTree = child, accountId = accountId, transmit = transmit, parentId = parentId,
                    ocaGroup = orderTree.name, ocaType = childOcaType, ocaLastOrder = effectiveLastOrder,
                    orderIdMap = orderIdMap, contextMap = contextMap, transport = transport, sent = sent)
                }
            }
        }
    }

    /** Liefert die zuletzt gesendete Order eines Teilbaums (letztes Kind, rekursiv). */
    private fun OrderTree.lastOrder(): Order? {
        return when (this) {
            is OrderTree.Single -> this.children.lastOrNull()?.lastOrder() ?: this.order
            is OrderTree.Group -> this.children.lastOrNull()?.lastOrder()
            is OrderTree.OcaGroup -> this.children.lastOrNull()?.lastOrder()
        }
    }

    override fun close() {
        // Cancelling the listener ends the collect, and its finally block releases the connection.
        listenerJob.cancel()
    }

}
