/*
 * Builds a ProgressIndicator, runs an optional setup block on it, and adds it to a MigPane with
 * optional layout constraints or to a plain Pane; the add functions pass their block to
 * addAndReturn, not to the builder.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

/**
 * Построение ProgressIndicator по спецификации
 */
fun progressIndicator(
    block: (ProgressIndicator.() -> Unit)? = null
): ProgressIndicator {
    val progressIndicator = ProgressIndicator()
    // A null block is skipped, so the indicator keeps its default settings.
    block?.invoke(progressIndicator)
    return progressIndicator}

/**
 * Добавление ProgressIndicator в MigPane
 */
fun MigPane.addProgressIndicator(
    constraints: String? = null,
    block: (ProgressIndicator.() -> Unit)? = null
): ProgressIndicator = addAndReturn(progressIndicator(), constraints, block)

/**
 * Добавление ProgressIndicator в Pane
 */
fun Pane.addProgressIndicator(
    block: (ProgressIndicator.() -> Unit)? = null
): ProgressIndicator = addAndReturn(progressIndicator(), block)
