/*
 * Lists future exchange names that are treated as out of scope.
 */
package com.weldenor.trading.ib.tws.contract.ib

val OUT_OF_SCOPE_FUTURE_EXCHANGES = setOf(
    "COINDERIV",
)
