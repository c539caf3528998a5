/*
 * Derives the one underlying shared by a list of legs, and rejects empty lists, unresolved future
 * legs and mixed underlyings with IllegalArgumentException.
 */
@file:JvmName("LegsKt")

package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.contract.Underlying

/** Das gemeinsame Underlying dieser Legs — jede Leg kommt mit ihrem, sie muessen uebereinstimmen. */
val List<OsLeg>.underlying: Underlying
    get() {
        require(isNotEmpty()) { "Leere Leg-Liste hat kein Underlying" }
        // Option legs contribute their option's underlying and underlying legs their own; distinct
        // collapses equal values, so three legs on one underlying leave one entry.
        val underlyings = map {
                when (it) {
                    is OsOptionLeg -> it.option.underlying
                    is OsUnderlyingLeg -> it.underlying
                    is OsUnresolvedFutureOptionLeg -> {
                        // An unresolved leg makes the whole getter fail instead of being skipped.
                        throw IllegalArgumentException(
                            "Unaufgel\u00f6stes Future-Leg tr\u00e4gt kein Underlying (nur TradingClass und Monatscode): $it"
                        )
                    }
                }
            }.distinct()
        // Two different underlyings leave two entries and fail here.
        require(underlyings.size == 1) { "Alle Legs m\u00fcssen dasselbe Underlying haben, gefunden: $underlyings" }
        return underlyings.single()
    }
