/*
 * Pairs a field's converted value with field and external error lists; an error in either list
 * marks the state invalid.
 */
package com.weldenor.trading.lot.app.javafx.component

data class LotTextFieldState<T>(
    val convertedValue: T? = null,
    val fieldErrors: List<String> = emptyList(),
    val externalErrors: List<String> = emptyList(),
) {
    val errors get() = fieldErrors + externalErrors
    val hasErrors get() = errors.isNotEmpty()
    val valid get() = !hasErrors

    /**
     * Non-empty errors drop the converted value; an empty list keeps it.
     */
    fun withExternalErrors(errors: List<String>) = copy(
        convertedValue = if (errors.isEmpty()) convertedValue else null,
        externalErrors = errors,
    )

    fun withExternalError(error: String) = withExternalErrors(listOf(error))
}
