/*
 * Helpers that turn a nullable OrderState into display values for the orders view: a short status
 * label, the broker id when the state carries one, and whether the order has reached a terminal
 * state.
 */
package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.contract.OrderState
import mu.KotlinLogging

/**
 * Package-wide logger, also used by performReplace to report failed replacements.
 */
internal val logger = KotlinLogging.logger {}

/**
 * Formatiert einen [OrderState] für die Anzeige.
 */
internal fun OrderState?.formatStatus(): String =
    when (this) {
        // A null state shows as Unknown. Because this when has no else branch, the compiler
        // requires every OrderState subtype to be mapped here.
        null -> "Unknown"
        is OrderState.Pending -> "Pending"
        is OrderState.Held -> "Held"
        is OrderState.Submitted -> "Submitted"
        is OrderState.PartiallyFilled -> "PartFilled"
        is OrderState.Filled -> "Filled"
        is OrderState.PartiallyCancelled -> "PartCancelled"
        is OrderState.Cancelled -> "Cancelled"
        is OrderState.Rejected -> "Rejected"
        is OrderState.NotFound -> "NotFound"
        is OrderState.NotTransmitted -> "NotTransmitted"
    }

/**
 * Broker-ID aus dem Order-State (falls vorhanden).
 */
internal fun OrderState?.extractBrokerId(): String? =
    when (this) {
        // Only null and NotFound give no id. States matched as Active share a single branch that
        // reads their brokerId.
        null -> null
        is OrderState.Active -> brokerId
        is OrderState.Rejected -> brokerId
        is OrderState.NotTransmitted -> brokerId
        is OrderState.NotFound -> null
    }

/**
 * Prüft, ob ein Order-State terminal ist.
 */
internal fun OrderState?.isInactive(): Boolean = (this as? OrderState.Active)?.isTerminal() ?: false
