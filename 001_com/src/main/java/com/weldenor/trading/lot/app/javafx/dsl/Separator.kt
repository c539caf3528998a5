/*
 * Attaches new Separators to a MigPane with constraints or to a plain Pane. The add functions
 * build a bare separator and hand the block to addAndReturn.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Separator
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun separator(block: (Separator.() -> Unit)? = null) = Separator().apply {
    block?.invoke(this)
}

fun MigPane.addSeparator(constraints: String? = null, block: (Separator.() -> Unit)? = null) =
    addAndReturn(separator(), constraints, block) as Separator

fun Pane.addSeparator(block: (Separator.() -> Unit)? = null) =
    addAndReturn(separator(), block) as Separator
