/*
 * Maps an AlgoStrategy to the TWS algo name and the tag/value params for a place-order request,
 * and fromIb rebuilds an AlgoStrategy from an open-order response. Adaptive is written as the name
 * "Adaptive" plus an adaptivePriority tag. IbAlgoStrategy passes its own name and params through
 * unchanged. Custom yields no name and an empty param list.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

val AlgoStrategy.ibValue: String?
    get() = when (this) {
        is AlgoStrategy.Adaptive -> "Adaptive"
        is IbAlgoStrategy -> ibAlgoValue
        is AlgoStrategy.Custom -> null
    }

val AlgoStrategy.ibParams: List<GeneratedPlaceOrderRequest.DataAlgoParams>
    get() = when (this) {
        is AlgoStrategy.Adaptive ->
            listOf(
                GeneratedPlaceOrderRequest.DataAlgoParams(
                    tag = "adaptivePriority",
                    value = priority.ibValue,
                ),
            )

        is IbAlgoStrategy -> ibAlgoParams
        is AlgoStrategy.Custom -> emptyList()
    }

/**
 * These strings must match the cases in fromIb, which reads these exact values back.
 */
private val AlgoStrategy.Adaptive.Priority.ibValue: String
    get() = when (this) {
        AlgoStrategy.Adaptive.Priority.PATIENT -> "Patient"
        AlgoStrategy.Adaptive.Priority.NORMAL -> "Normal"
        AlgoStrategy.Adaptive.Priority.URGENT -> "Urgent"
    }

fun AlgoStrategy.Companion.fromIb(
    algoParams: OpenOrderResponse.AlgoParams?,
): AlgoStrategy? {
    // Returns null when the response carries no algo params.
    if (algoParams == null) {
        return null
    }

    return if (algoParams.algoStrategy == "Adaptive") {
        // A missing tag, a null value or an unknown value each fall back to NORMAL, so a value of
        // "Aggressive" yields Adaptive(NORMAL).
        val priority = algoParams.tags
            .find { it.m_tag == "adaptivePriority" }
            ?.m_value
            ?.let { value ->
                when (value) {
                    "Patient" -> AlgoStrategy.Adaptive.Priority.PATIENT
                    "Normal" -> AlgoStrategy.Adaptive.Priority.NORMAL
                    "Urgent" -> AlgoStrategy.Adaptive.Priority.URGENT
                    else -> AlgoStrategy.Adaptive.Priority.NORMAL
                }
            }
            ?: AlgoStrategy.Adaptive.Priority.NORMAL

        AlgoStrategy.Adaptive(priority)
    } else {
        // Any algo name other than "Adaptive" becomes an IbAlgoStrategy with every tag copied.
        // algoStrategy must be non-null here, or !! throws.
        IbAlgoStrategy(
            algoParams.algoStrategy!!,
            algoParams.tags.map { tag ->
                GeneratedPlaceOrderRequest.DataAlgoParams(
                    tag = tag.m_tag,
                    value = tag.m_value,
                )
            },
        )
    }
}
