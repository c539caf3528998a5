/*
 * Builds JavaFX TabPane and Tab objects and runs an optional receiver block on each before
 * returning it. New tab panes go to addAndReturn for a Pane or MigPane parent, with constraints
 * for MigPane.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun tabPane(block: (TabPane.() -> Unit)? = null): TabPane {
    val pane = TabPane()
    block?.let { pane.it() }
    return pane
}

fun Pane.addTabPane(block: (TabPane.() -> Unit)? = null) = addAndReturn(tabPane(block))
fun MigPane.addTabPane(constraints: String? = null, block: (TabPane.() -> Unit)? = null) =
        addAndReturn(tabPane(block), constraints)

/**
 * Gives the same result as tabPane; a null block leaves the pane with no tabs.
 */
fun tabpane(block: (TabPane.() -> Unit)? = null): TabPane {
    val tabPane = TabPane()
    block?.invoke(tabPane)
    return tabPane
}

fun tab(text: String? = null, block: (Tab.() -> Unit)? = null): Tab {
    val tab = Tab()
    tab.text = text
    block?.invoke(tab)
    return tab
}

fun TabPane.addTab(text: String? = null, block: (Tab.() -> Unit)? = null) {
    // Appends after any existing tabs, so tabs keep call order.
    this.tabs.add(tab(text, block))
}
