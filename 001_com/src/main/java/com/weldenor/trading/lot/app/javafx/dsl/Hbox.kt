/*
 * Creates HBox containers with optional spacing and a configuration block, and adds them through
 * addAndReturn to a Pane, or to a MigPane with constraints.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun hBox(spacing: Double? = null, block: (HBox.() -> Unit)? = null) =
	(if (spacing != null) HBox(spacing) else HBox()).apply { block?.invoke(this) }


fun Pane.addHBox(spacing: Double? = null, block: (HBox.() -> Unit)? = null): HBox =
	addAndReturn(hBox(spacing), block)


fun MigPane.addHBox(spacing: Double? = null, constraints: String? = null, block: (HBox.() -> Unit)? = null): HBox =
	addAndReturn(hBox(spacing), constraints, block)
