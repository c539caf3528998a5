/*
 * Pairs a checklist step key with its status, which starts as Unchecked.
 */
package com.weldenor.trading.lot.business.strategy.state

data class ChecklistStep(
    val key: ChecklistStepKey,
    val status: ChecklistStepStatus = ChecklistStepStatus.Unchecked
)
