package com.weldenor.trading.lot.relayclient.model

/**
 * Availability gates of the activation checklist.
 *
 * The two flags rule per strategy whether `ignorePreconditions` /
 * `waitForWindow` (time-controlled start) may be used at all.
 *
 * **Absent** (`null`) = no gate data ⇒ nothing is restricted.
 */
interface ChecklistGates {

    /**
     * When false, a requested ignorePreconditions is reported as an error by checklistGateErrors.
     */
    val ignorePreconditionsAllowed: Boolean

    val waitForWindowAllowed: Boolean
}
