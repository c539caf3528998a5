/*
 * Creates an Accordion or TitledPane, runs an optional setup block, and attaches it to a MigPane
 * or Accordion through addAndReturn.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.Node
import javafx.scene.control.Accordion
import javafx.scene.control.TitledPane
import org.tbee.javafx.scene.layout.MigPane

fun accordion(block: (Accordion.() -> Unit)? = null) = Accordion().apply {
    block?.invoke(this)
}

fun MigPane.addAccordion(constraints: String? = null, block: (Accordion.() -> Unit)? = null) = addAndReturn(accordion(block), constraints)

/**
 * titlePane builds the pane, and the block runs before it joins the accordion's panes.
 */
fun Accordion.addTitledPane(title: String? = null, content: Node? = null, block: (TitledPane.() -> Unit)? = null) =
    addAndReturn(titlePane(title, content), block)
