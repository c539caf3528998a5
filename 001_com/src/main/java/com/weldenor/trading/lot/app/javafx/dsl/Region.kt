package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import org.tbee.javafx.scene.layout.MigPane

/**
 * Построение компонента Region по спецификации
 */
fun region(block: (Region.() -> Unit)? = null): Region {
    // An empty Region is typically used as a spacer; its size comes from the block or the layout
    // constraints.
    val region = Region()
    block?.invoke(region)
    return region
}

/**
 * Добавление компонента Region в MigPane
 */
fun MigPane.addRegion(
    constraints: String? = null,
    block: (Region.() -> Unit)? = null
): Region = addAndReturn(region(), constraints, block)

/**
 * Добавление компонента Region в панель
 */
fun Pane.addRegion(
    block: (Region.() -> Unit)? = null
): Region = addAndReturn(region(), block)
