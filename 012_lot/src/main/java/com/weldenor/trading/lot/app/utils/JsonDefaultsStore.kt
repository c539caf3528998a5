/*
 * Persists one value of T as JSON in a file under the configured database directory, using lotJson
 * and the given serializer. Both load and store log every exception and swallow it, so callers
 * only ever see null or nothing.
 */
package com.weldenor.trading.lot.app.utils

import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.relayclient.model.lotJson

import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

import kotlinx.serialization.KSerializer

import mu.KotlinLogging

/** Persistenter Store für Defaults: `{databaseDir}/{relativePath}`, JSON. */
abstract class JsonDefaultsStore<T : Any>(
    relativePath: String,
    private val serializer: KSerializer<T>,
) {
    private val logger = KotlinLogging.logger {}
    /**
     * This path is resolved once, at construction, from the current PreConfiguration state, so a
     * later change of databaseDir does not move this store.
     */
    private val file = PreConfiguration.state.value.databaseDir.resolve(relativePath)

    fun load(): T? =
        if (!file.exists()) null
        else
            try {
                // A missing file and unreadable or malformed content both give null, so callers
                // cannot tell them apart.
                lotJson.decodeFromString(serializer, file.readText())
            } catch (e: Exception) {
                logger.warn(e) { "Defaults aus $file nicht lesbar — ignoriert" }
                null
            }

    fun store(value: T) {
        try {
            // Missing parent directories are created first; writeText then replaces any earlier
            // content.
            file.parent.createDirectories()
            file.writeText(lotJson.encodeToString(serializer, value))
        } catch (e: Exception) {
            logger.warn(e) { "Defaults nach $file nicht speicherbar" }
        }
    }
}
