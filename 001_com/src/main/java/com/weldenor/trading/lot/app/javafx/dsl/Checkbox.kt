/*
 * Creates a CheckBox, optionally registers it with a Form, and adds it to a MigPane.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.CheckBox
import org.tbee.javafx.scene.layout.MigPane

fun checkBox(text: String? = null, form: Form? = null) = CheckBox(text).apply {
    // With a form, the box is added to its components and linked back before setupForm runs;
    // without one, neither happens.
    form?.let {
        it.components += this
        this.form = it
        setupForm()
    }
}

fun MigPane.addCheckBox(
    text: String? = null,
    form: Form? = null,
    constraints: String? = null, sCc: String? = null,
    block: (CheckBox.() -> Unit)? = null,
) = addAndReturn(checkBox(text, form), constraints ?: sCc, block)
