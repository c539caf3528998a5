/*
 * Drives the shared LicenseManager object through licenseKeyPropertyState: a test sets the key,
 * calls refreshLicenses, and reads the state flows for loading, licences and feature flags.
 * Feature states are started in a scope owned by the test. cleanUp cancels that scope and resets
 * the key to null after each test, because the key lives in a shared object and would otherwise
 * carry into the next test. The last test calls isValid on subscriptions directly and needs no
 * key.
 */
package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.today
import com.weldenor.trading.license.common.data.Subscription
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * The licence checks against the licence server stand-in, which refuses every key: nothing is
 * unlocked, and a refused key gets no grace period (only failures other than a refusal keep the
 * last licences for a while).
 */
class LicenseManagerTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the other feature flows started here.
     * Dispatchers.Default runs them off the runBlocking thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun cleanUp() {
        scope.cancel()
        LicenseManager.licenseKeyPropertyState.value = null
    }

    @Test
    fun `a key the licence server refuses unlocks no product and no feature`() = runBlocking {
        LicenseManager.licenseKeyPropertyState.value = "SOME-LICENSE-KEY"
        // Runs before the reads below, so they see the state this refresh left.
        LicenseManager.refreshLicenses()

        // loaded (the server answered), but refused: no licences, not online, no grace period
        assertTrue(LicenseManager.licensesLoaded.value)
        assertEquals(emptyList(), LicenseManager.allLicenses.value)
        assertEquals(emptyList(), LicenseManager.validLicenses.value)
        assertFalse(LicenseManager.isOnline())
        // Each feature state is created in scope and read at once through .value.
        assertFalse(LicenseManager.featureMcpState(scope).value)
        assertFalse(LicenseManager.featureRemoteControlState(scope).value)
        assertFalse(LicenseManager.argon0DTEOpeningPutLicensedState(scope).value)
        assertFalse(LicenseManager.carbonLicensedState(scope).value)
    }

    @Test
    fun `without a key nothing is asked and nothing is loaded`() = runBlocking {
        LicenseManager.licenseKeyPropertyState.value = null
        LicenseManager.refreshLicenses()

        // With a null key, licensesLoaded stays false, unlike the refused key above, where it
        // turns true.
        assertFalse(LicenseManager.licensesLoaded.value)
        assertEquals(emptyList(), LicenseManager.allLicenses.value)
        assertFalse(LicenseManager.featureMcpState(scope).value)
    }

    @Test
    fun `a subscription counts only within its validity dates`() {
        val today = today()
        // A subscription without validFrom or validTo has no bound to fail and counts as valid.
        assertTrue(LicenseManager.isValid(Subscription("FEATURE_MCP", "MCP")))
        // Both bounds equal to today still count, so each end of the range is inclusive.
        assertTrue(LicenseManager.isValid(Subscription("FEATURE_MCP", "MCP", validFrom = today, validTo = today)))
        // A start one day after today, or an end one day before it, leaves today outside the
        // range.
        assertFalse(LicenseManager.isValid(Subscription("FEATURE_MCP", "MCP", validFrom = today.plus(1, DateTimeUnit.DAY))))
        assertFalse(LicenseManager.isValid(Subscription("FEATURE_MCP", "MCP", validTo = today.minus(1, DateTimeUnit.DAY))))
    }
}
