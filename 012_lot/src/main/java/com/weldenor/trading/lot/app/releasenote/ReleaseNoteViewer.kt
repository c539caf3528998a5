/*
 * Loads the bundled releasenotes.json from the classpath and decodes it, as UTF-8 text, into a
 * list of ReleaseNotesItem using the shared weldenorSerializer.
 */
package com.weldenor.trading.lot.app.releasenote

import com.weldenor.trading.common.weldenorSerializer
import kotlinx.serialization.decodeFromString

class ReleaseNoteViewer {
    fun readReleaseNotes(): List<ReleaseNotesItem> {
        val res =
            ReleaseNoteViewer::class.java.getResource("/com/weldenor/trading/lot/app/releasenote/releasenotes.json")
        // A missing resource throws IllegalArgumentException here instead of failing later.
        requireNotNull(res) { "Resources not found" }
        val data = res.readBytes().toString(Charsets.UTF_8)
        return weldenorSerializer.decodeFromString<List<ReleaseNotesItem>>(data)
    }
}
