package com.weldenor.trading.lot.app.view.tool

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/**
 * Every tool pane shares this single bundle suffix, so keys are namespaced only by their own
 * prefix, such as "ttest." or "toolContainer.".
 */
private const val BUNDLE_FILE = "tool"

/**
 * Returns a binding to a translated text
 */
internal fun toolText(key: String): StringBinding = I18n.get<ToolBundle>(BUNDLE_FILE, key)

/**
 * Returns a translated text
 */
internal fun toolString(key: String): String = I18n.string<ToolBundle>(BUNDLE_FILE, key)

/**
 * Returns a translated text, formatted with the values from the [args] collection
 */
internal fun toolFormat(key: String, vararg args: Any): String = I18n.format<ToolBundle>(BUNDLE_FILE, key, *args)

/**
 * Binds the receiver to a translated text
 */
internal fun Labeled.i18nText(key: String) = textProperty().bind(toolText(key))
