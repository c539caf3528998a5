package com.weldenor.trading.lot.business.backup

import com.weldenor.trading.common.toString
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.outputStream
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import mu.KotlinLogging

/**
 * Erstellt Zip-Backups von Datenverzeichnissen.
 *
 * Jedes Backup ist ein vollständiges ZIP-Archiv aller Dateien eines Verzeichnisses.
 * Zeitstempel sind UTC.
 */
object BackupManager {

    private val logger = KotlinLogging.logger {}
    private const val BACKUP_FILENAME_FORMAT = "yyyy-MM-dd_HH-mm-ss"

    /**
     * Erstellt ein Zip-Backup von [dbDir] unter [backupDir].
     *
     * @param dbDir Pfad zum Quell-Verzeichnis.
     * @param backupDir Zielverzeichnis für Backups.
     * @param maxBackups Wenn nicht null, werden nach dem Backup die ältesten gelöscht, falls mehr als maxBackups vorhanden sind.
     * @return [BackupResult] mit Pfad zum erzeugten Backup.
     */
    fun createBackup(
        dbDir: Path,
        backupDir: Path,
        maxBackups: Int?,
    ): BackupResult {
        if (!Files.exists(dbDir)) {
            logger.warn("Backup konnte nicht durchgeführt werden. Datenbankpfad $dbDir existiert nicht.")
            return BackupResult.SourceNotFound(dbDir)
        }

        if (!Files.exists(backupDir)) {
            Files.createDirectories(backupDir)
        }

        val timestamp = Clock.System.now()
            .toLocalDateTime(TimeZone.UTC)
            .toString(BACKUP_FILENAME_FORMAT)
        val backupFile = backupDir.resolve("$timestamp.zip")

        // Two backups started within the same second resolve to the same names.
        val tempFile = backupDir.resolve("$timestamp.zip.tmp")
        return try {
            val (fileCount, sizeBytes) = backupDirectory(dbDir, tempFile)
            // The archive is written under a .tmp name first, so the "*.zip" listing in
            // rotateBackups never sees a half-written file; the move makes the finished archive
            // appear under its final name in one step.
            Files.move(tempFile, backupFile, StandardCopyOption.ATOMIC_MOVE)
            rotateBackups(backupDir, maxBackups)
            logger.info("Backup erstellt: $backupFile ($fileCount Dateien, ${sizeBytes / 1024} KB)")
            BackupResult.Success(backupFile, fileCount, sizeBytes)
        } catch (e: Exception) {
            logger.error("Backup fehlgeschlagen für $dbDir", e)
            // Removes a partial archive; if the move already succeeded, the tmp file is gone and
            // this does nothing.
            Files.deleteIfExists(tempFile) // Aufräumen bei Fehler
            BackupResult.Failed(e)
        }
    }

    // ── Interne Backup-Logik ─────────────────────────────────────────

    /**
     * Zippt alle Dateien im Verzeichnis [sourceDir] nach [zipFile].
     *
     * @return Paar aus Dateianzahl und Größe des Zip-Archivs in Bytes.
     */
    private fun backupDirectory(sourceDir: Path, zipFile: Path): Pair<Int, Long> {
        var fileCount = 0
        ZipOutputStream(Files.newOutputStream(zipFile).buffered()).use { zos ->
            sourceDir.toFile().walkTopDown()
                .filter { it.isFile }
                .forEach { file ->
                    val entryName = file.relativeTo(sourceDir.toFile()).path
                    zos.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                    fileCount++
                }
        }
        // Size is read after use closes the stream, so the zip's central directory is already
        // written.
        return fileCount to Files.size(zipFile)
    }

    /** Löscht die ältesten Backups, wenn [maxBackups] überschritten wird. */
    private fun rotateBackups(backupDir: Path, maxBackups: Int?) {
        // Only "*.zip" matches, so leftover ".zip.tmp" files are neither counted nor deleted.
        // Newest first by modification time, so drop(maxBackups) keeps the newest maxBackups; with
        // 7 backups and maxBackups = 5 the two oldest are removed.
        val backups = backupDir.listDirectoryEntries("*.zip")
            .sortedByDescending { Files.getLastModifiedTime(it) }

        // Null disables rotation. Zero deletes every backup, including the one just created.
        if (maxBackups != null && backups.size > maxBackups) {
            backups.drop(maxBackups).forEach { oldBackup ->
                logger.info("Lösche altes Backup: $oldBackup")
                Files.deleteIfExists(oldBackup)
            }
        }
    }

    /**
     * Stellt ein Verzeichnis aus einem Zip-Backup wieder her.
     *
     * @param zipFile Pfad zum wiederherzustellenden Zip-Archiv.
     * @param targetDir Zielverzeichnis (existiert nicht → wird erstellt).
     */
    fun restoreDirectory(zipFile: Path, targetDir: Path): BackupResult {
        if (!Files.exists(zipFile)) return BackupResult.SourceNotFound(zipFile)

        return try {
            var fileCount = 0
            ZipInputStream(Files.newInputStream(zipFile).buffered()).use { zis ->
                generateSequence { zis.nextEntry }
                    .filterNot { it.isDirectory }
                    .forEach { entry ->
                        val targetFile = targetDir.resolve(entry.name).normalize()
                        // Rejects entries whose name resolves outside targetDir after normalize,
                        // e.g. "../x" under "/data" gives "/x", which fails startsWith; require
                        // throws and the catch turns it into Failed.
                        require(targetFile.startsWith(targetDir)) {
                            "Ungültiger Zip-Eintrag: ${entry.name}"
                        }
                        targetFile.parent?.let { Files.createDirectories(it) }
                        // Existing files in targetDir are overwritten; files absent from the
                        // archive are left in place.
                        targetFile.outputStream().use { out -> zis.copyTo(out) }
                        fileCount++
                    }
            }
            logger.info("Restore abgeschlossen: $fileCount Dateien nach $targetDir")
            // Restore reports size 0, since no archive size is measured here.
            BackupResult.Success(targetDir, fileCount, 0L)
        } catch (e: Exception) {
            logger.error("Restore fehlgeschlagen für $zipFile", e)
            BackupResult.Failed(e)
        }
    }
}
