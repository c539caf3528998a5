/*
 * Builds Hyperlink controls, whose text may be null, and adds them to a MigPane or plain Pane. The
 * setup block goes to addAndReturn rather than to hyperlink.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Hyperlink
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun hyperlink(text: String? = null, block: (Hyperlink.() -> Unit)? = null): Hyperlink = Hyperlink(text).apply { block?.invoke(this) }

/**
 * constraints wins when both are given. sCc is used only when constraints is null, and null is
 * passed on when both are null.
 */
fun MigPane.addHyperlink(text: String? = null, constraints: String? = null, sCc: String? = null, block: (Hyperlink.() -> Unit)? = null): Hyperlink = addAndReturn(hyperlink(text), constraints ?: sCc, block)

fun Pane.addHyperlink(text: String? = null, block: (Hyperlink.() -> Unit)? = null): Hyperlink = addAndReturn(hyperlink(text), block)
