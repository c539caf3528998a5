package com.weldenor.trading.lot.business.backup

import java.nio.file.Path

/** Ergebnis eines Backup- oder Restore-Vorgangs. */
sealed class BackupResult {
    /** Vorgang erfolgreich. */
    data class Success(
        val backupFile: Path,
        val fileCount: Int,
        val sizeBytes: Long,
    ) : BackupResult()

    /** Quelle existierte nicht — kein Vorgang durchgeführt. */
    data class SourceNotFound(val path: Path) : BackupResult()

    /** Vorgang ist fehlgeschlagen. Der ursprüngliche Fehler wird durchgereicht. */
    data class Failed(val cause: Throwable) : BackupResult()
}
