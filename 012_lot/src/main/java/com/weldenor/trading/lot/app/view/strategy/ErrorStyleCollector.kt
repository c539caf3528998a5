/*
 * Turns each incoming error flag into an ErrorStyleUpdater and runs it inside fx. A true flag sets
 * the error pseudo-class on the shared description label, and a false flag clears it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

class ErrorStyleCollector(
    private val description: Ref.ObjectRef<Label>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fx {
            ErrorStyleUpdater(
                description = description,
                isError = value,
            )()
        }
    }
}
