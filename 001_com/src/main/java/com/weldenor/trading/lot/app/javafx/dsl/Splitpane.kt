/*
 * Builds SplitPanes for a MigPane or a Pane, passing the block to addAndReturn. It also sets the
 * first divider from an absolute size once the pane has a real extent.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.geometry.Orientation
import javafx.scene.control.SplitPane
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun splitPane(block: (SplitPane.() -> Unit)? = null) = SplitPane().apply {
    block?.invoke(this)
}

fun Pane.addSplitPane(block: (SplitPane.() -> Unit)? = null) =
    addAndReturn(splitPane(), block) as SplitPane

fun MigPane.addSplitPane(constraints: String? = null, block: (SplitPane.() -> Unit)? = null) =
    addAndReturn(splitPane(), constraints, block) as SplitPane

fun SplitPane.setInitialFirstItemSize(size: Double) {
    val extent = if (orientation == Orientation.VERTICAL) heightProperty() else widthProperty()
    extent.addListener(object : ChangeListener<Number> {
        override fun changed(obs: ObservableValue<out Number>, old: Number, number: Number) {
            if (number.toDouble() <= 0) return
            // Turns pixels into the fraction that setDividerPosition expects: size 200 on a pane
            // 800 wide gives 0.25.
            this@setInitialFirstItemSize.setDividerPosition(0, size / number.toDouble())
            // Removed after the first positive size, so later resizes no longer reset the divider.
            extent.removeListener(this)
        }
    })
}
