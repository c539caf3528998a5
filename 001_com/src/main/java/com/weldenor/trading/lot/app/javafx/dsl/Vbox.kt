/*
 * Builds VBox layouts, with optional spacing and a setup block, and hands them to addAndReturn on
 * a Pane or MigPane.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import org.tbee.javafx.scene.layout.MigPane

fun Pane.addVBox(
  spacing: Double? = null, block: (VBox.() -> Unit)? = null,
): VBox = this.addAndReturn(vBox(spacing), block)

/**
 * Same as the Pane version, but also passes the layout constraints string.
 */
fun MigPane.addVBox(
  spacing: Double? = null, constraints: String? = null, block: (VBox.() -> Unit)? = null,
): VBox = this.addAndReturn(vBox(spacing), constraints, block)

fun vBox(spacing: Double? = null, block: (VBox.() -> Unit)? = null): VBox {
  // A null spacing uses the no-argument VBox constructor.
  val vbox = spacing?.let { VBox(it) } ?: VBox()
  block?.invoke(vbox)
  return vbox
}
