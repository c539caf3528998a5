/*
 * Builds StackPanes. The MigPane variant hands content to addAndReturn with constraints, while the
 * Pane variant runs content inside stackpane() before adding; both return the pane typed.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import org.tbee.javafx.scene.layout.MigPane

fun stackpane( content: (StackPane.() -> Unit)? = null) = javafx.scene.layout.StackPane().apply {
    content?.invoke(this)
}

fun MigPane.addStackPane(constraints: String? = null, content: (StackPane.() -> Unit)? = null) = addAndReturn(stackpane(), constraints, content) as StackPane

fun Pane.addStackPane( content: (StackPane.() -> Unit)? = null) = addAndReturn(stackpane(content)) as StackPane
