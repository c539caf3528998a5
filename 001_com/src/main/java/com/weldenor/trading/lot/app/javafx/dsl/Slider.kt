package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Slider
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

/**
 * Arguments go straight to the Slider constructor; the default value 0.0 starts the knob at min
 * with the default range.
 */
fun slider(min: Double = 0.0, max: Double = 100.0, value: Double = 0.0, block: (Slider.() -> Unit)? = null) = Slider(min, max, value).apply {
    block?.invoke(this)
}

/**
 * constraints is placed after the range arguments, so callers passing only a constraint should name it.
 */
fun MigPane.addSlider(min: Double = 0.0, max: Double = 100.0, value: Double = 0.0, constraints: String? = null, block: (Slider.() -> Unit)? = null) =
    addAndReturn(slider(min, max, value), constraints, block) as Slider

fun Pane.addSlider(min: Double = 0.0, max: Double = 100.0, value: Double = 0.0, block: (Slider.() -> Unit)? = null) =
    addAndReturn(slider(min, max, value), block) as Slider
