/*
 * Builds JavaFX TextFlow nodes from a string, from existing nodes, or with no children, and adds
 * Text children styled with the textflow-text class. The add functions pass each new flow and the
 * caller's block to addAndReturn.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.Node
import javafx.scene.layout.Pane
import javafx.scene.text.Text
import javafx.scene.text.TextFlow
import org.tbee.javafx.scene.layout.MigPane

fun textFlow(
        text: String,
        block: (TextFlow.() -> Unit)? = null
): TextFlow {
    // Wraps the string in one styled Text and delegates to the vararg overload with no block, so
    // the block runs only once, here.
    val textFlow = Text(text).apply {
        styleClass.add("textflow-text")
    }.let { textFlow(it) }


    block?.invoke(textFlow)

    return textFlow
}

fun textFlow(block: (TextFlow.() -> Unit)? = null): TextFlow {
    val textFlow = TextFlow()
    block?.invoke(textFlow)
    return textFlow
}

fun textFlow(vararg nodes: Node, block: (TextFlow.() -> Unit)? = null): TextFlow {
    val textFlow = TextFlow(*nodes)
    block?.invoke(textFlow)

    return textFlow
}

/**
 * The block goes to addAndReturn, not to textFlow, which receives only the text.
 */
fun MigPane.addTextFlow(
        text: String,
        constraints: String? = null,
        block: (TextFlow.() -> Unit)? = null
): TextFlow =
        addAndReturn(textFlow(text), constraints, block)

fun Pane.addTextFlow(
        text: String,
        block: (TextFlow.() -> Unit)? = null
): TextFlow =
        addAndReturn(textFlow(text), block)

fun MigPane.addTextFlow(
        constraints: String? = null,
        block: (TextFlow.() -> Unit)? = null
): TextFlow =
        addAndReturn(textFlow(), constraints, block)

fun Pane.addTextFlow(
        block: (TextFlow.() -> Unit)? = null
): TextFlow =
        addAndReturn(textFlow(), block)

/**
 * Appends after existing children, so each call adds its text at the end.
 */
fun TextFlow.text(text: String) {
    this.children.add(
            Text(text).apply {
                styleClass.add("textflow-text")
            }
    )
}
