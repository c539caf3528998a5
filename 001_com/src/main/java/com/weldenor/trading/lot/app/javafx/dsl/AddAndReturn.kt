/*
 * Each overload runs an optional block on a node, attaches it to a MigPane, Pane or Accordion, and
 * returns that same node for chaining.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.Node
import javafx.scene.control.Accordion
import javafx.scene.control.TitledPane
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun <T : Node> MigPane.addAndReturn(node: T, constraints: String? = null, block: (T.() -> Unit)? = null) = node.apply {
    // The block runs before attaching, so the container receives an already configured node.
    block?.invoke(this)
    add(this, constraints)
}

fun <T : Node> Pane.addAndReturn(node: T, block: (T.() -> Unit)? = null) = node.apply {
    block?.invoke(this)
    children += node
}

fun <T : TitledPane> Accordion.addAndReturn(node: T, block: (T.() -> Unit)? = null) = node.apply {
    block?.invoke(this)
    panes += node
}
