package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.CheckBox
import org.tbee.javafx.scene.layout.MigPane

/**
 * With a form, the box is registered in the form's components before setForm and setupForm run.
 */
fun checkBox(text: String? = null, form: Form? = null) = CheckBox(text).apply {
    form?.let {
        it.components += this
        setForm(it)
        setupForm()
    }
}

fun MigPane.addCheckBox(
    text: String? = null,
    form: Form? = null,
    sCc: String? = null,
    block: (CheckBox.() -> Unit)? = null,
) = addAndReturn(checkBox(text, form), sCc, block)
