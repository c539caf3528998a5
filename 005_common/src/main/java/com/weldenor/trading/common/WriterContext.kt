/*
 * Keeps one open writer per key, tagged with a subkey, and reopens it when a caller asks with a
 * different subkey. Writers are built from a path supplier, layered with optional buffering and
 * zst, and get a header when their file starts empty. Every map access locks the instance, and a
 * shutdown hook closes all writers.
 */
package com.weldenor.trading.common

import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

class WriterContext {
    private val hook = Thread {
        closeAllWriters()
    }

    /**
     * The shutdown hook is registered only on first map access.
     */
    private val writers: MutableMap<String, Pair<String?, Writer>> by lazy {
        Runtime.getRuntime().addShutdownHook(hook)
        mutableMapOf()
    }

    fun getOrChangeWriter(
        key: String,
        subkey: String?,
        createWriter: () -> Path,
        buffered: Boolean,
        zst: Boolean,
        append: Boolean,
        header: ((Writer) -> Unit)? = null
    ): Writer {
        synchronized(this) {
            val existing = writers.getOrPut(key) { subkey to buildWriter(createWriter, append, header, zst, buffered) }
            var writer = existing.second
            val existingSubkey = existing.first

            // A subkey change, such as "a" to "b" or null to "a", closes the old writer and calls
            // createWriter again.
            val needUpdate = subkey != existingSubkey
            if (needUpdate) {
                writer.close()
                writer = buildWriter(createWriter, append, header, zst, buffered)
                writers[key] = subkey to writer
            }

            return writer
        }
    }

    fun getWriter(key: String): Writer? {
        synchronized(this) {
            return writers[key]?.second
        }
    }

    fun closeAllWriters() {
        synchronized(this) {
            writers.values.forEach { runCatching { it.second.close() } }
            writers.clear()
            runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        }
    }

    private fun buildWriter(
        createWriter: () -> Path,
        append: Boolean,
        header: ((Writer) -> Unit)?,
        zst: Boolean,
        buffered: Boolean
    ): Writer {
        val file = createWriter().let { if (zst) it.zst() else it }.apply {
            parent.toFile().mkdirs()
        }

        // The existence check uses the final path after the zst suffix, so an appended existing
        // file gets no second header.
        val needToWriteHeader: Boolean = !file.exists() || !append
        return file.let {
            if (append) it.append()
            else Files.newOutputStream(it)
        }.let {
            if (buffered) it.buffered() else it
        }.let {
            if (zst) it.zst(3) else it
        }.let {
            OutputStreamWriter(it, Charsets.UTF_8)
        }.apply {
            if (needToWriteHeader) header?.invoke(this)
        }
    }
}
