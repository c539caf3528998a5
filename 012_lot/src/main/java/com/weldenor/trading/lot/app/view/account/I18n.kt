package com.weldenor.trading.lot.app.view.account

import com.weldenor.trading.lot.app.i18n.I18n
import javafx.beans.binding.StringBinding
import javafx.scene.control.Labeled

/**
 * This is the base name of the account.properties bundle, which is resolved relative to
 * AccountBundle's class.
 */
private const val BUNDLE = "account"

/** Reactive binding for `key` in [AccountBundle]'s `account.properties`. */
fun accountText(key: String): StringBinding = I18n.get(AccountBundle::class.java, BUNDLE, key)

/** One-shot String lookup. */
fun accountString(key: String): String = I18n.string(AccountBundle::class.java, BUNDLE, key)

/** Format a "…{0}…" template with [args]. */
fun accountFormat(key: String, vararg args: Any): String =
    I18n.format(AccountBundle::class.java, BUNDLE, key, *args)

/** Bind a [Labeled]'s text to a translated key. */
fun Labeled.i18nText(key: String) = textProperty().bind(accountText(key))
