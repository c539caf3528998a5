/*
 * Creates Buttons with optional text and graphic, adds them to a MigPane or plain Pane, and
 * applies the caller's block.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun button(text: String? = null, graphic: Node? = null, block: (Button.() -> Unit)? = null) = Button(text, graphic).apply {
    block?.invoke(this)
}

/**
 * When both are given, constraints wins; sCc is used only if constraints is null.
 */
fun MigPane.addButton(text: String? = null, graphic: Node? = null, constraints: String? = null, sCc: String? = null, block: (Button.() -> Unit)? = null) =
    addAndReturn(button(text, graphic), constraints ?: sCc, block)

fun Pane.addButton(text: String? = null, graphic: Node? = null, block: (Button.() -> Unit)? = null) =
    addAndReturn(button(text, graphic), block)
