/*
 * Adds a LotTextField to a MigPane or plain Pane, taking the coroutine scope from the caller's
 * context rather than from a parameter. The field is built from a flow of LotTextFieldState
 * values, a state-change callback, a converter, validators and the required and keepValueOnError
 * flags. These are handed straight to its constructor, with the scope last. The setup block is
 * passed to addAndReturn, so it runs at the add step, after construction.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.javafx.component.LotTextField
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.javafx.component.LotValidator
import javafx.scene.layout.Pane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.tbee.javafx.scene.layout.MigPane

/**
 * This can only be called where a CoroutineScope is available as a context value, and that scope
 * is the one given to the field.
 */
context(scope: CoroutineScope)
fun <T> MigPane.addLotTextField(
    state: Flow<LotTextFieldState<T>>,
    onStateChange: (LotTextFieldState<T>) -> Unit,
    converter: LotConverter<T>,
    validators: List<LotValidator<T>> = emptyList(),
    required: Boolean = false,
    requiredMessage: String? = null,
    keepValueOnError: Boolean = false,
    constraints: String? = null,
    block: (LotTextField<T>.() -> Unit)? = null
) : LotTextField<T> =
    addAndReturn(LotTextField(state, onStateChange, converter, validators, required, requiredMessage, keepValueOnError, scope), constraints, block)

context(scope: CoroutineScope)
/**
 * Same as the MigPane version without constraints, since a plain Pane takes no layout string.
 */
fun <T> Pane.addLotTextField(
    state: Flow<LotTextFieldState<T>>,
    onStateChange: (LotTextFieldState<T>) -> Unit,
    converter: LotConverter<T>,
    validators: List<LotValidator<T>> = emptyList(),
    required: Boolean = false,
    requiredMessage: String? = null,
    keepValueOnError: Boolean = false,
    block: (LotTextField<T>.() -> Unit)? = null
) : LotTextField<T> =
    addAndReturn(LotTextField(state, onStateChange, converter, validators, required, requiredMessage, keepValueOnError, scope), block)
