/*
 * Turns each incoming success flag into a SuccessStyleUpdater and runs it inside fx. A true flag
 * sets the success pseudo-class on the shared description label, and a false flag clears it.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

class SuccessStyleCollector(
    private val description: Ref.ObjectRef<Label>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fx {
            SuccessStyleUpdater(
                description = description,
                success = value,
            )()
        }
    }
}
