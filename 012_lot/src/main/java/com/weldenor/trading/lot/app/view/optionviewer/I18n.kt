/*
 * Wraps the shared I18n lookups for the optionviewer bundle, resolving each key against
 * OptionViewerBundle's class so callers pass only the key.
 */
package com.weldenor.trading.lot.app.view.optionviewer

import com.weldenor.trading.lot.app.i18n.I18n

import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

private const val BUNDLE_FILE: String = "optionviewer"

/**
 * Returns an observable binding rather than a fixed string.
 */
internal fun optionViewerText(key: String): StringBinding =
        I18n.get(OptionViewerBundle::class.java, BUNDLE_FILE, key)

internal fun optionViewerString(key: String): String =
        I18n.string(OptionViewerBundle::class.java, BUNDLE_FILE, key)

/**
 * Arguments are spread into I18n.format in the order given.
 */
internal fun optionViewerFormat(key: String, vararg args: Any): String =
        I18n.format(OptionViewerBundle::class.java, BUNDLE_FILE, key, *args)

/**
 * Binds the label's text rather than setting it, so calling setText on the label afterwards throws
 * while the binding holds.
 */
internal fun Labeled.i18nText(key: String) =
        textProperty().bind(optionViewerText(key))
