/*
 * Turns an OrderCondition into the condition data of an IB place-order request. Time conditions
 * are built straight from the instant. Price conditions must first fetch contract details, which
 * is why the mapping suspends. Custom conditions are rejected with an error. Both builders set the
 * conjunction to "a" and carry the direction in isMore.
 */
package com.weldenor.trading.ib.tws.order.condition

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest
import kotlin.time.Instant

/** Mappt eine [OrderCondition] auf eine IB-Bedingung */
suspend fun OrderCondition.toTwsCondition(): GeneratedPlaceOrderRequest.DataConditions = when (this) {
    is OrderCondition.TimeAfter -> createTimeCondition(instant, true)
    is OrderCondition.TimeBefore -> createTimeCondition(instant, false)
    is OrderCondition.PriceAbove -> createPriceCondition(this, true)
    is OrderCondition.PriceBelow -> createPriceCondition(this, false)
    is OrderCondition.Custom -> error("Custom OrderCondition muss toTwsCondition() selbst implementieren")
}

/**
 * isAfter becomes isMore, so TimeAfter yields true and TimeBefore yields false.
 */
private fun createTimeCondition(
    instant: Instant,
    isAfter: Boolean,
): GeneratedPlaceOrderRequest.DataConditions {
    return GeneratedPlaceOrderRequest.DataConditions(
        type = OrderConditionType.Time.ibCode,
        conjunctionConnection = "a",
        isMore = isAfter,
        value = instant.toTwsString(),
        conId = null, // Kein Contract für TimeCondition
        exchange = null,
        triggerMethod = null,
        secType = null,
        symbol = null,
    )
}

/**
 * Shared by PriceAbove and PriceBelow; the direction comes in as isAbove rather than from the
 * condition's type.
 */
private suspend fun createPriceCondition(
    condition: OrderCondition,
    isAbove: Boolean,
): GeneratedPlaceOrderRequest.DataConditions {
    // Both price types have the same three fields, so they are unpacked alike. Any other condition
    // throws IllegalStateException.
    val (price, contract, trigger) = when (condition) {
        is OrderCondition.PriceAbove -> Triple(condition.price, condition.contract, condition.trigger)
        is OrderCondition.PriceBelow -> Triple(condition.price, condition.contract, condition.trigger)
        else -> error("Expected PriceAbove or PriceBelow")
    }

    // A null contract throws IllegalArgumentException before any lookup is made.
    val c = requireNotNull(contract) { "Contract muss für IB-PriceCondition gesetzt sein" }

    // Wir holen uns den TwsContractManager, um fetchContractDetails aufzurufen
    val twsContractManager = ContractManager.impl as TwsContractManager
    // The cast throws ClassCastException unless ContractManager.impl holds a TwsContractManager.
    val details = twsContractManager.fetchContractDetails(c)

    // conId comes from the fetched details, and a null exchange falls back to "SMART". The trigger
    // is mapped through ibCode, e.g. LAST gives 2.
    return GeneratedPlaceOrderRequest.DataConditions(
        type = OrderConditionType.Price.ibCode,
        conjunctionConnection = "a",
        isMore = isAbove,
        value = price.toString(),
        conId = details.conId,
        exchange = details.exchange ?: "SMART",
        triggerMethod = trigger.ibCode,
        secType = null,
        symbol = null,
    )
}
