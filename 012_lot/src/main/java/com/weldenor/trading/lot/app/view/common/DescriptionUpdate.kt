package com.weldenor.trading.lot.app.view.common

import javafx.beans.property.SimpleStringProperty
import kotlinx.coroutines.CoroutineScope

/**
 * A task applying a resolved long name to a [SimpleStringProperty] on the FX Application Thread.
 * A null long name renders as an empty string.
 */
internal class DescriptionUpdate(
    private val property: SimpleStringProperty,
    private val longName: String?,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Mapping null to an empty string clears any previously shown description instead of
        // leaving stale text.
        property.value = longName ?: ""
    }
}
