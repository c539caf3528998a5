package com.weldenor.trading.lot.app.view.task

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/**
 * Returns a binding to a translated text.
 * Format value of the [key] parameter as **[namespace].[key]**: the part before the first dot
 * selects the bundle suffix, the whole [key] is used as the bundle key
 */
internal fun taskText(key: String): StringBinding = I18n.get<TaskBundle>(bundleFile(key), key)

/**
 * Returns a translated text.
 * Format value of the [key] parameter as **[namespace].[key]**: the part before the first dot
 * selects the bundle suffix, the whole [key] is used as the bundle key
 */
internal fun taskString(key: String): String = I18n.string<TaskBundle>(bundleFile(key), key)

/**
 * Binds the receiver to a translated text.
 * Format value of the [key] parameter as **[namespace].[key]**: the part before the first dot
 * selects the bundle suffix, the whole [key] is used as the bundle key
 */
internal fun Labeled.i18nText(key: String) = textProperty().bind(taskText(key))

/**
 * A key with no dot yields the whole key as the suffix, so "heading" reads the bundle "heading"
 * under the key "heading". An empty key gives an empty suffix.
 */
private fun bundleFile(key: String) = key.substringBefore('.')
