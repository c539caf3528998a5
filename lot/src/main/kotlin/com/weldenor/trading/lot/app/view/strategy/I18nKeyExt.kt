package com.weldenor.trading.lot.app.view.strategy

import javafx.beans.binding.StringBinding

/*
 * Some strategy screens look their texts up from the key itself ("egs.account.prompt".strategyText());
 * these read the same strategy bundles as strategyText and strategyFormat.
 */

fun String.strategyText(): StringBinding = strategyText(this)

/**
 * Qualified so the call reaches the top-level strategyFormat(key, args) and not this extension.
 */
fun String.strategyFormat(vararg args: Any?): String = com.weldenor.trading.lot.app.view.strategy.strategyFormat(this, *args)
