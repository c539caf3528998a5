package com.weldenor.trading.lot.app.view.assignment

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled
import javafx.scene.control.MenuItem
import javafx.scene.control.TableColumnBase

/**
 * Bundle file for [key]: the part before its first '.', or the whole
 * key if it has none.
 */
private fun bundleFile(key: String): String = key.substringBefore('.')

/** Reactive binding for `key`, looked up in the bundle named by its prefix. */
fun assignmentText(key: String): StringBinding =
    I18n.get(AssignmentBundle::class.java, bundleFile(key), key)

/** One-shot String lookup. */
fun assignmentString(key: String): String =
    I18n.string(AssignmentBundle::class.java, bundleFile(key), key)

/** Format a "…{0}…" template with [args]. */
fun assignmentFormat(key: String, vararg args: Any?): String =
    I18n.format(AssignmentBundle::class.java, bundleFile(key), key, *args.map { it ?: "" }.toTypedArray())

/** Bind a [Labeled]'s text to a translated key. */
fun Labeled.i18nText(key: String) = textProperty().bind(assignmentText(key))

/** Bind a [MenuItem]'s text to a translated key. */
fun MenuItem.i18nText(key: String) = textProperty().bind(assignmentText(key))

/** Bind a column/cell header's text to a translated key (`textProperty()` is on [TableColumnBase]). */
fun TableColumnBase<*, *>.i18nText(key: String) = textProperty().bind(assignmentText(key))
