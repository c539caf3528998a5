/*
 * Creates a TitledPane with the given title and content, then runs the optional block.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.Node
import javafx.scene.control.TitledPane

fun titlePane(title: String? = null, content: Node? = null, block: (TitledPane.() -> Unit)? = null): TitledPane {
    val titledPane = TitledPane(title, content)

    block?.invoke(titledPane)

    return titledPane
}
