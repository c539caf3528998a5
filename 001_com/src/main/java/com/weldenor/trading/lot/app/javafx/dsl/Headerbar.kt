/*
 * Builds a HeaderBar and adds it to a MigPane, with an optional constraint string, or to a plain
 * Pane, returning the added bar.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.layout.HeaderBar
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun headerBar(): HeaderBar = HeaderBar()

/**
 * headerBar takes no block, so any setup block is handed to addAndReturn instead.
 */
fun MigPane.addHeaderBar(constraints: String? = null, block: (HeaderBar.() -> Unit)? = null): HeaderBar = addAndReturn(headerBar(), constraints, block)

fun Pane.addHeaderBar(block: (HeaderBar.() -> Unit)? = null): HeaderBar = addAndReturn(headerBar(), block)
