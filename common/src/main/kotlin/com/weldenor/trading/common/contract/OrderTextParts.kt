package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant

/**
 * Builds the order of one order-text line once its contract is known: the line's own [contract] wins,
 * else the contract of the enclosing order ([invoke]'s argument). An empty [orderRef] means none.
 */
internal class SimpleOrderFactory(
    private val contract: Contract?,
    private val quantity: XBigNum,
    private val orderType: OrderType,
    private val tif: TimeInForce,
    private val exchange: String?,
    private val tradingHours: TradingHours,
    private val orderRef: String,
    private val conds: List<OrderCondition>,
) : (Contract?) -> Order {
    override fun invoke(parentContract: Contract?): Order {
        // The line's own contract comes first, and the enclosing order only fills in when the line
        // names none. With neither, no order can be built, so this throws.
        val effective = contract ?: parentContract
            ?: throw IllegalArgumentException("order names no contract and has no enclosing order to take it from")
        // An empty orderRef becomes null, so no reference and an empty one give the same order.
        return Order(
            contract = effective,
            quantity = quantity,
            orderType = orderType,
            tif = tif,
            exchange = exchange,
            tradingHours = tradingHours,
            orderRef = orderRef.ifEmpty { null },
            conditions = conds,
        )
    }
}

/** Time in force of an order-text token "TIF:GTC", "TIF:IOC" or "TIF:GTD:<instant>"; none is DAY. */
internal fun toTif(token: String?): TimeInForce {
    // A null token means no time in force was written, which is DAY. removePrefix leaves a token
    // without "TIF:" unchanged, so a bare "GTC" is accepted too.
    val code = token?.removePrefix("TIF:") ?: return TimeInForce.DAY
    return when {
        code == "DAY" -> TimeInForce.DAY
        code == "GTC" -> TimeInForce.GTC
        code == "IOC" -> TimeInForce.IOC
        // The rest must be an ISO-8601 instant. Instant.parse throws on anything else, so a bad
        // expiry fails the line instead of falling back to DAY.
        code.startsWith("GTD:") -> TimeInForce.GTD(Instant.parse(code.removePrefix("GTD:")))
        else -> throw IllegalArgumentException("unknown time in force: $token")
    }
}

/** Trading hours of an order-text token "SESSION:RTH+PRE", "SESSION:RTH+POST" or "SESSION:EXT"; none is RTH. */
internal fun toSession(token: String?): TradingHours = when (token?.removePrefix("SESSION:")) {
    // No token and an explicit "RTH" both mean regular hours; as in toTif, the prefix is optional.
    null, "RTH" -> TradingHours.RTH
    "RTH+PRE" -> TradingHours.RTH_PRE
    "RTH+POST" -> TradingHours.RTH_POST
    "EXT" -> TradingHours.EXT
    else -> throw IllegalArgumentException("unknown session: $token")
}
