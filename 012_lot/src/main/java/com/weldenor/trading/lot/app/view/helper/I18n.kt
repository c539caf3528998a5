/*
 * Shortcuts that look up keys under the file name helper through I18n, returning a binding, a
 * plain string or a formatted string.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.app.i18n.I18n

import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

private const val FILE: String = "helper"

fun helperText(key: String): StringBinding = I18n.get(HelperBundle::class.java, FILE, key)
fun helperString(key: String): String = I18n.string(HelperBundle::class.java, FILE, key)
fun helperFormat(key: String, vararg args: Any): String = I18n.format(HelperBundle::class.java, FILE, key, *args)
/**
 * Binds the text, so it follows the binding and cannot be set directly while bound.
 */
fun Labeled.i18nText(key: String) = this.textProperty().bind(helperText(key))
