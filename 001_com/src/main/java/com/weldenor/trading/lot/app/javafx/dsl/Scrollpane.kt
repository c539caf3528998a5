/*
 * Builds a ScrollPane and runs the optional block on it before adding it. The add functions then
 * attach the pane to a MigPane with constraints or to a plain Pane, and return it typed.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.ScrollPane
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun scrollpane(block: (ScrollPane.() -> Unit)? = null) = ScrollPane().apply {
    block?.invoke(this)
}

fun MigPane.addScrollPane(constraints: String? = null, block: (ScrollPane.() -> Unit)? = null) =
    addAndReturn(scrollpane(block), constraints) as ScrollPane


fun Pane.addScrollPane(block: (ScrollPane.() -> Unit)? = null) =
    addAndReturn(scrollpane(block)) as ScrollPane
