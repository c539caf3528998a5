/*
 * Runs a block against a fresh WriterContext and always closes its writers afterwards, even if the
 * block throws; one variant allows suspension.
 */
package com.weldenor.trading.common

suspend inline fun <T> openWriterContextSuspendable(block: suspend WriterContext.() -> T) {
    val wc = WriterContext()
    try {
        wc.block()
    } finally {
        wc.closeAllWriters()
    }
}

inline fun <T> openWriterContext(block: WriterContext.() -> T) {
    val wc = WriterContext()
    try {
        wc.block()
    } finally {
        wc.closeAllWriters()

    }
}
