/*
 * Builds TitledPanes whose content comes from a function that is handed the pane itself. New panes
 * go to addAndReturn for Pane or MigPane parents.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.Node
import javafx.scene.control.TitledPane
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun titledpane(text: String? = null, expanded: Boolean = true, content: ((TitledPane) -> Node)? = null): TitledPane {
    val pane = TitledPane()

    // Content is built before text and expanded state are set. A null function leaves the pane
    // without content.
    pane.content = content?.invoke(pane)
    pane.text = text
    pane.isExpanded = expanded

    return pane
}

fun Pane.addTitledPane(text: String? = null, expanded: Boolean = true, content: ((TitledPane) -> Node)? = null) =
        addAndReturn(titledpane(text, expanded, content))
fun MigPane.addTitledPane(text: String? = null, expanded: Boolean = true, constraints: String? = null, content: ((TitledPane) -> Node)? = null) =
        addAndReturn(titledpane(text, expanded, content), constraints)
