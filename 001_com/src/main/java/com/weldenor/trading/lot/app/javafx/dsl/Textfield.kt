/*
 * Creates TextFields that can be registered with a Form and passes them to addAndReturn for Pane
 * or MigPane parents.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import org.tbee.javafx.scene.layout.MigPane

fun textfield(form: Form?, text: String? = null): TextField {
    val t = TextField(text)
    // With a Form, the field joins its components and has its form set before setupForm runs; a
    // null form skips all three.
    form?.let {
        it.components.add(t)
        t.form = it
        t.setupForm()
    }
    return t
}

fun MigPane.addTextField(text: String? = null, form: Form? = null, constraints: String? = null, block: (TextField.() -> Unit)? = null) =
        addAndReturn(textfield(form, text), constraints, block)
fun Pane.addTextField(text: String? = null, form: Form? = null, block: (TextField.() -> Unit)? = null) =
        addAndReturn(textfield(form, text), block)
