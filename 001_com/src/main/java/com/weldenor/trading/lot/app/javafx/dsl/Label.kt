package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Label
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

/**
 * A null text leaves the label empty; the block, if given, runs before return.
 */
fun label(text: String? = null, block: (Label.() -> Unit)? = null): Label = Label(text).apply { block?.invoke(this) }

/**
 * The block goes to addAndReturn, not label, so it runs at the add step with the constraint
 * string.
 * sCc is the name some views give that constraint; it is taken when constraints is not given.
 */
fun MigPane.addLabel(text: String? = null, constraints: String? = null, sCc: String? = null, block: (Label.() -> Unit)? = null): Label = addAndReturn(label(text), constraints ?: sCc, block)

fun Pane.addLabel(text: String? = null, block: (Label.() -> Unit)? = null): Label = addAndReturn(label(text), block)
