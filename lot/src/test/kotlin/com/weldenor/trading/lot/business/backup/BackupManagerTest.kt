/*
 * Exercises BackupManager on temporary directories: createBackup zips a data directory that holds
 * a subdirectory and removes older zip files beyond maxBackups, and restoreDirectory unpacks an
 * archive so a file's text can be checked. With maxBackups = 2 and three older zips dated one, two
 * and three days back, only the new archive and the newest old one remain. A missing source gives
 * SourceNotFound and leaves no backup directory behind.
 */
package com.weldenor.trading.lot.business.backup

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.io.path.createTempDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class BackupManagerTest {

    @Test
    fun `a backup zips the data dir and keeps only the newest N`() {
        val root = createTempDirectory("backup-test")
        val dataDir = root.resolve("data").also { Files.createDirectories(it.resolve("sub")) }
        dataDir.resolve("lot.script").writeText("CREATE TABLE t")
        dataDir.resolve("sub/lot.properties").writeText("version=2.7")
        val backupDir = root.resolve("backup").also { Files.createDirectories(it) }
        // three older backups, a day apart
        val old = (1..3).map { day ->
            backupDir.resolve("old-$day.zip").also {
                it.writeText("zip")
                // Age is set through the modification time, one day per step, so old-1 is the
                // newest of the three older files.
                Files.setLastModifiedTime(it, FileTime.fromMillis(System.currentTimeMillis() - day * 86_400_000L))
            }
        }

        val result = BackupManager.createBackup(dataDir, backupDir, maxBackups = 2)

        val success = assertIs<BackupResult.Success>(result)
        // Two counts the two files, the script and the properties file inside "sub"; the directory
        // itself is not counted.
        assertEquals(2, success.fileCount)
        val kept = backupDir.listDirectoryEntries("*.zip").map { it.name }.toSet()
        // old[0] is the one-day-old file; the two older ones are gone.
        assertEquals(setOf(success.backupFile.name, old[0].name), kept)
        // the new archive holds the data dir's files and restores them
        val restored = root.resolve("restored")
        assertIs<BackupResult.Success>(BackupManager.restoreDirectory(success.backupFile, restored))
        assertEquals("version=2.7", Files.readString(restored.resolve("sub/lot.properties")))
    }

    @Test
    fun `a missing data dir gives SourceNotFound and writes nothing`() {
        val root = createTempDirectory("backup-test")
        val result = BackupManager.createBackup(root.resolve("nope"), root.resolve("backup"), 5)
        assertIs<BackupResult.SourceNotFound>(result)
        // The backup directory was never created, so nothing was written.
        assertTrue(Files.notExists(root.resolve("backup")))
    }

}
