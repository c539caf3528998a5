package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextField
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import com.weldenor.trading.lot.app.javafx.dsl.addLotTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.tbee.javafx.scene.layout.MigPane

/**
 * Some strategy screens feed their text field from the state's value as text. Each text is
 * converted into the field's state; a text the converter rejects arrives as an empty value.
 */
context(scope: CoroutineScope)
/**
 * Conversion runs for each emitted text. runCatching turns any exception from fromString into a
 * null value instead of ending the flow. constraints and block are passed by name to the helper.
 */
fun <T> MigPane.addLotTextField(
    text: Flow<String>,
    onStateChange: (LotTextFieldState<T>) -> Unit,
    converter: LotConverter<T>,
    validators: List<LotValidator<T>> = emptyList(),
    constraints: String? = null,
    block: (LotTextField<T>.() -> Unit)? = null,
): LotTextField<T> = addLotTextField(
    text.map { LotTextFieldState(runCatching { converter.fromString(it) }.getOrNull()) },
    onStateChange,
    converter,
    validators,
    constraints = constraints,
    block = block,
)
