package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

/**
 * A single order.
 *
 * [legs] covers both single-leg and multi-leg orders uniformly; the secondary
 * constructors [Order(contract = ...)] and [Order(combo = ...)] fill [legs]
 * for convenience.
 */
data class Order(
    /** Non-empty list of legs. Single-leg orders have exactly one entry. */
    val legs: List<Leg>,

    /** Total number of units to trade. */
    val quantity: XBigNum,

    val orderType: OrderType,

    val tif: TimeInForce = TimeInForce.DAY,

    /** Optional exchange override for this order. */
    val exchange: String? = null,

    val tradingHours: TradingHours = TradingHours.RTH,

    val algoStrategy: AlgoStrategy? = null,

    /** Client-side reference tag (<= 32 chars). */
    val orderRef: String? = null,

    /** Conditional triggers. A [OrderCondition.TimeBefore] must not be the only kind of condition. */
    val conditions: List<OrderCondition> = emptyList(),
) {
    /** Single-leg convenience constructor. */
    constructor(
        contract: Contract,
        quantity: XBigNum,
        orderType: OrderType,
        tif: TimeInForce = TimeInForce.DAY,
        exchange: String? = null,
        tradingHours: TradingHours = TradingHours.RTH,
        algoStrategy: AlgoStrategy? = null,
        orderRef: String? = null,
        conditions: List<OrderCondition> = emptyList(),
    ) : this(
        legs = listOf(Leg(quantity = 1, contract = contract)),
        quantity = quantity,
        orderType = orderType,
        tif = tif,
        exchange = exchange,
        tradingHours = tradingHours,
        algoStrategy = algoStrategy,
        orderRef = orderRef,
        conditions = conditions,
    )

    /** Combo convenience constructor. */
    constructor(
        combo: Combo,
        quantity: XBigNum,
        orderType: OrderType,
        tif: TimeInForce = TimeInForce.DAY,
        exchange: String? = null,
        tradingHours: TradingHours = TradingHours.RTH,
        algoStrategy: AlgoStrategy? = null,
        orderRef: String? = null,
        conditions: List<OrderCondition> = emptyList(),
    ) : this(
        legs = combo.legs,
        quantity = quantity,
        orderType = orderType,
        tif = tif,
        exchange = exchange,
        tradingHours = tradingHours,
        algoStrategy = algoStrategy,
        orderRef = orderRef,
        conditions = conditions,
    )

    /**
     * Every constructor path runs these checks, so a Combo with no legs or an over-long orderRef
     * fails here rather than at placement.
     */
    init {
        require(legs.isNotEmpty()) { "legs must not be empty" }
        // The limit is counted in UTF-16 chars via String.length, so exactly 32 passes and 33
        // throws.
        require(orderRef == null || orderRef.length <= 32) { "orderRef must be null or <= 32 chars" }
        // TimeBefore darf nur zusammen mit einer anderen Condition vorkommen.
        require(
            conditions.none { it is OrderCondition.TimeBefore } ||
                conditions.any { it !is OrderCondition.TimeBefore }
        ) {
            "TimeBefore darf nicht die einzige Condition sein – die Order wäre sofort aktiv und " +
                "wird vom Broker abgelehnt. Kombiniere TimeBefore mit einer weiteren Condition, " +
                "z. B. TimeAfter(now + 1.minutes) für ein Zeitfenster oder PriceBelow/PriceAbove als Trigger."
        }
    }

    /** Places this order as a single order tree and returns its resulting state. */
    suspend fun place(accountId: String? = null, transmit: Boolean = true): OrderState {
        // The order is wrapped as a one-node tree so single orders reuse the same placement path
        // as multi-order trees.
        val result: TrackedOrders = OrderTree.Single(this).place(accountId, transmit)
        // The state is looked up by this Order as the key; since this is a data class, the lookup
        // relies on the structural equals and hashCode of all fields.
        return result.getState(this) ?: error("Order not found in PlacedOrders")
    }

    /**
     * Empty companion, present so extension functions can be declared on Order's companion.
     */
    companion object
}
