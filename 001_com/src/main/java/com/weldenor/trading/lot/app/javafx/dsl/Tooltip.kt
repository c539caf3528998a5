/*
 * Creates a Tooltip and applies the required configuration block before returning it.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Tooltip

fun tooltip(block: Tooltip.() -> Unit) = Tooltip().also { block(it) }
