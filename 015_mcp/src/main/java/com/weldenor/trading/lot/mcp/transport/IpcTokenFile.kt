package com.weldenor.trading.lot.mcp.transport

import mu.KotlinLogging
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Dateibasierte IPC-Authentifizierung: Port und Geheimnis werden gemeinsam in
 * einer Token-Datei abgelegt.
 *
 * Dateirechte: bestmöglich auf den aktuellen Benutzer einschränken (POSIX
 * 0600). Schlägt das fehl, wird es nur protokolliert.
 */
public object IpcTokenFile
{
    /** Systemeigenschaft zur Überschreibung des Pfads. */
    public const val PATH_PROPERTY: String = "lot.mcp.ipcTokenFile"

    public fun getPath(): Path
    {
        // The system property, when set, always wins over the home-directory default. Its value is
        // used as given.
        val override: String? = System.getProperty(PATH_PROPERTY)
        if (override != null)
        {
            return Path.of(override)
        }
        val home: String = System.getProperty("user.home")
        return Path.of(home, ".laboftrades", "ipc-token")
    }

    /** Erzeugt ein neues, kryptografisch starkes Geheimnis (Base64, URL-sicher). */
    public fun generateToken(): String
    {
        // 32 random bytes encode to 43 characters, since the URL-safe alphabet is used without
        // padding.
        val bytes: ByteArray = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Schreibt Port + Geheimnis atomar (tmp + move) in die Token-Datei. */
    public fun write(info: TokenInfo)
    {
        val target: Path = getPath()
        target.createParentDirectories()

        // The temp file sits in the same directory, so the atomic move stays on one file system.
        val tmp: Path = target.resolveSibling("${target.fileName}.tmp")
        // The temp file is created with owner-only rights before any content is written. On
        // non-POSIX file systems this throws and is only logged; writeText then creates the file.
        Files.deleteIfExists(tmp)
        runCatching {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)))
        }.onFailure { e ->
            logger.debug { "Dateirechte für ${tmp.fileName} nicht setzbar: ${e.message}" }
        }
        tmp.writeText(info.serialize())

        // Permissions are restricted before the move, so the target never appears with wider
        // rights. On non-POSIX file systems this throws and is only logged.
        runCatching {
            Files.setPosixFilePermissions(tmp, setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
        }.onFailure { e ->
            logger.debug { "Dateirechte für ${target.fileName} nicht setzbar: ${e.message}" }
        }

        // This replaces any earlier token file in one step. Readers see either the old or the new
        // content, never a partial write.
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        logger.info { "MCP-IPC-Token geschrieben (Port ${info.port})." }
    }

    /** Ergebnis von [deleteIfOwned]. */
    public enum class DeleteResult
    {
        /** Datei war vorhanden und enthielt unseren Inhalt – gelöscht. */
        DELETED,
        /** Datei existierte nicht mehr (bereits weg). Kein Fehler. */
        NOT_FOUND,
        /** Datei existiert, enthält aber fremden Inhalt – nicht angefasst. */
        NOT_OWNER,
        /** Fehler beim Lesen/Löschen. */
        FAILED
    }

    /**
     * Löscht die Token-Datei **nur**, wenn ihr Inhalt noch dem der übergebenen [expected]
     * entspricht. Eine inzwischen ersetzte Datei mit fremdem Inhalt bleibt unangetastet.
     */
    public fun deleteIfOwned(expected: TokenInfo): DeleteResult
    {
        return try
        {
            val target: Path = getPath()
            // Trimming drops a trailing newline that an editor may have added. The serialized form
            // has none.
            val current: String? = target.readText().trim()
            // Both port and secret must match. A file rewritten by another process is left alone.
            if (current != expected.serialize())
            {
                DeleteResult.NOT_OWNER
            }
            else if (Files.deleteIfExists(target))
            {
                DeleteResult.DELETED
            }
            else
            {
                // The file vanished between the read and the delete.
                DeleteResult.NOT_FOUND
            }
        }
        catch (e: NoSuchFileException)
        {
            // readText throws this when the file is already absent.
            DeleteResult.NOT_FOUND
        }
        catch (e: Exception)
        {
            // Other I/O errors are reported as a result rather than thrown.
            DeleteResult.FAILED
        }
    }

    private val logger = KotlinLogging.logger {}
}
