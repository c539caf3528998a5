/*
 * Keeps a label's error pseudo-class in step with the view state's error flag, applying each
 * change inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import kotlin.jvm.internal.Ref

/**
 * Suspends for as long as the state flow is collected; the label is read at each emission, so it
 * may be set after collection starts.
 */
private suspend fun ZeroDTEOpeningPut21View.collectDescriptionError(description: Ref.ObjectRef<Label>) {
    state
        .map { it.error }
        .distinctUntilChanged()
        .collect {
            fx {
                // The label is assigned later; an unset one fails like an uninitialized lateinit.
                val label = description.element
                    ?: throw UninitializedPropertyAccessException("lateinit property description has not been initialized")
                // True adds the pseudo-class and false removes it; equal repeats are filtered
                // upstream, so each call is a real change.
                label.pseudoClassStateChanged(errorPClass, it)
            }
        }
}
