/*
 * Checks requested activation options against per-strategy checklist gates and returns one
 * validation error for each option that is requested but not allowed.
 */
@file:JvmName("ChecklistGatesKt")

package com.weldenor.trading.lot.relayclient.model

fun checklistGateErrors(
    ignorePreconditions: Boolean,
    waitForWindow: Boolean,
    gates: ChecklistGates?,
): List<ValidationError> {
    // Absent gate data restricts nothing, so no errors are produced.
    if (gates == null) return emptyList()
    return buildList {
        // Errors are keyed by the form field name, and both can be returned together: both flags
        // true with both gates false yields two errors.
        if (ignorePreconditions && !gates.ignorePreconditionsAllowed) {
            add(
                ValidationError(
                    field = "ignorePreconditions",
                    message = "Vorbedingungen ignorieren ist nicht freigeschaltet",
                    messageText = RemoteText("Vorbedingungen ignorieren ist nicht freigeschaltet", "Ignoring preconditions is not enabled"),
                ),
            )
        }
        if (waitForWindow && !gates.waitForWindowAllowed) {
            add(
                ValidationError(
                    field = "waitForWindow",
                    message = "Zeitgesteuerter Start ist nicht freigeschaltet",
                    messageText = RemoteText("Zeitgesteuerter Start ist nicht freigeschaltet", "Time-based start is not enabled"),
                ),
            )
        }
    }
}
