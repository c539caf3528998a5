package com.weldenor.trading.lot.util.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx

/** Executes the given [block] in the JavaFX dispatcher. */
suspend inline fun <T> fx(
  crossinline block: suspend CoroutineScope.() -> T
): T = withContext(Dispatchers.JavaFx) { block() }
