/*
 * Holds a checklist strategy's state immutably: updateStep and resetSteps return new copies, and
 * the derived properties are recomputed from steps on each read.
 */
package com.weldenor.trading.lot.business.strategy.state

data class ChecklistStrategyState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val steps: List<ChecklistStep> = emptyList(),
    val ignored: Boolean = false,
    val orderPreview: OrderPreview? = null
) {
    /**
     * Ignored skips all checks; otherwise each step must be Success or Warning, so an empty list
     * or any Unchecked step, as in [Success, Unchecked], gives false.
     */
    val canPlaceOrder: Boolean
        get() = if (ignored) {
            true
        } else {
            steps.isNotEmpty() && steps.all { it.status is ChecklistStepStatus.Success || it.status is ChecklistStepStatus.Warning }
        }

    // True når minst ett steg har feilet.
    val hasErrors: Boolean
        get() = steps.any { it.status is ChecklistStepStatus.Error }

    val failedStepKeys: List<ChecklistStepKey>
        get() = steps.filter { it.status is ChecklistStepStatus.Error }.map { it.key }

    /**
     * Matches by key alone and ignores the argument's status; a key that is absent reads as
     * Unchecked.
     */
    fun statusOf(step: ChecklistStep): ChecklistStepStatus =
        steps.firstOrNull { it.key == step.key }?.status ?: ChecklistStepStatus.Unchecked

    /**
     * An unknown key adds nothing, so the copy has the same steps.
     */
    fun updateStep(step: ChecklistStep, status: ChecklistStepStatus): ChecklistStrategyState {
        val updated = steps.map { current ->
            if (current.key == step.key) current.copy(status = status) else current
        }
        return copy(steps = updated)
    }

    fun resetSteps(): ChecklistStrategyState = ChecklistStrategyState(
        status = status,
        message = message,
        // ignored og orderPreview nullstilles sammen med stegene.
        steps = steps.map { it.copy(status = ChecklistStepStatus.Unchecked) },
        ignored = false,
        orderPreview = null
    )
}
