/*
 * Checks isDatabaseLockedByOtherInstance. An HSQLDB LockHeldExternallyException nested two causes
 * deep counts as another running instance, and the same chain without it does not.
 */
package com.weldenor.trading.lot.app.lifecycle

import org.hsqldb.persist.LockFile
import java.nio.file.Files
import java.sql.SQLException
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InitErrorTest {
    @Test
    fun `a held HSQLDB lock anywhere in the cause chain counts as already running`() {
        // The lock file lies in a fresh temporary folder and is only needed to build the
        // exception.
        val lock = LockFile.LockHeldExternallyException(
            LockFile.newLockFile(Files.createTempDirectory("lot-lock").resolve("lot.lck").toString()), "lock", 0, 0,
        )
        assertTrue(RuntimeException("init", SQLException("connect", lock)).isDatabaseLockedByOtherInstance())
        assertFalse(RuntimeException("init", SQLException("connect")).isDatabaseLockedByOtherInstance())
    }
}
