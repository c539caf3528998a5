/*
 * A MigPane that is its own coroutine scope on the Default dispatcher, under a SupervisorJob so
 * one failed child leaves the others running, with catchWithLogging in its context. It holds its
 * State in a StateFlow that starts from an initial state, adds a tab pane when built, and cancels
 * the scope in dispose.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.app.javafx.dsl.addTabPane
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.tbee.javafx.scene.layout.MigPane

/**
 * Option Viewer class needed to show options.
 */
internal class OptionViewerPane :
        MigPane("fill", "[][]"),
        CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
        CloseableView {

    /**
     * Typed as read-only, so nothing in this class emits a new state.
     */
    private val stateFlow: StateFlow<State> = MutableStateFlow(createDummyState())

    private val state: State
        get() = stateFlow.value

    init {
        addTabPane { }
    }

    override fun dispose() {
        // Cancels every coroutine launched in this scope, and the scope cannot start new ones
        // afterwards.
        cancel()
    }

    /**
     * Initial state: SPX as the underlying, with no expirations and no selected indices.
     */
    private fun createDummyState() = State(
            underlying = Index.SPX as Underlying,
            expirations = emptyList(),
            selectedIndices = emptyList()
    )
}
