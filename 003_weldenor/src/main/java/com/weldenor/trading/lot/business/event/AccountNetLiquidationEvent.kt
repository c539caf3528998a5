/*
 * Immutable Event carrying one account's net liquidation as Money.
 */
package com.weldenor.trading.lot.business.event

import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.common.event.Event

/**
 * netLiquidationSystem is nullable, so consumers must handle its absence.
 */
data class AccountNetLiquidationEvent(val accountId: String, val netLiquidation: Money, val netLiquidationSystem: Money?): Event
