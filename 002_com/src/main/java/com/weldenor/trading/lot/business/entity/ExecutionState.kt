/*
 * Defines three execution states, PLANED, EXECUTED and LIVE, in declared order.
 */
package com.weldenor.trading.lot.business.entity

enum class ExecutionState {
  PLANED,
  EXECUTED,
  LIVE,
}
