/*
 * Keeps the set of subscriptions for the current license key in a singleton and turns it into live
 * yes/no license flags. A heartbeat loop and a key watcher both call refreshLicenses, which asks
 * LicenseClient for the key's subscriptions and publishes them in mutableAllLicenses.
 * validLicenses filters that list by date, and each licensed-state function maps validLicenses to
 * a Boolean StateFlow in the caller's scope. lastUpdate records whether the last fetch succeeded.
 * close cancels the object's own scope, which stops the refresh loops.
 */
package com.weldenor.trading.lot.app.license

import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.license.client.LicenseClient
import com.weldenor.trading.license.common.data.Subscription
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import mu.KotlinLogging

/**
 * The object is its own IO coroutine scope, so the refresh loops and the validLicenses sharing all
 * run here until close cancels it.
 */
object LicenseManager : CoroutineScope by CoroutineScope(Dispatchers.IO), AppCloseable {

    /**
     * A flow of the current license key. Once this is set, we will retrieve licenses.
     */
    var licenseKeyPropertyState: MutableStateFlow<String?> = MutableStateFlow(null)

    /**
     * All licenses. Includes all licenses, valid or not.
     */
    private val mutableAllLicenses: MutableStateFlow<List<Subscription>> = MutableStateFlow(emptyList())
    /**
     * A read-only view of the same flow, so callers can observe the list but only refreshLicenses
     * writes it.
     */
    val allLicenses: StateFlow<List<Subscription>> get() = mutableAllLicenses

    /**
     * Valid licenses.
     */
    val validLicenses = mutableAllLicenses.map { subscriptions ->
        subscriptions.filter { subscription -> isValid(subscription) }
    }.stateIn(this, started = SharingStarted.Eagerly, initialValue = emptyList())

    /**
     * The last remote update. If null, then we have no network communication.
     */
    private var lastUpdate: Instant? = null

    /**
     * True only while the most recent fetch succeeded, because a failed fetch resets lastUpdate to
     * null.
     */
    val isOnline get() = lastUpdate != null

    private val REFRESH_INTERVAL = 1.minutes

    private val logger = KotlinLogging.logger { }

    /**
     * Registering with AppLifecycle lets the application call close, which cancels both loops
     * launched below.
     */
    init {
        // register this class in the application lifecycle
        AppLifecycle.register(this)

        // a heartbeat
        launch {
            while (true) {
                // The first refresh runs at once, then one runs each minute; the loop ends only
                // when the scope is cancelled.
                refreshLicenses()
                delay(REFRESH_INTERVAL)
            }
        }

        // refresh licenses when key is changed
        launch {
            // A StateFlow hands its current value to a new collector, so this also refreshes once
            // at startup, alongside the heartbeat's first call.
            licenseKeyPropertyState.collect {
                refreshLicenses()
            }
        }
    }

    /**
     * A missing bound leaves that side open, and both bounds are inclusive: a validTo of today
     * still passes, while a validFrom of tomorrow fails.
     */
    private fun isValid(subscription: Subscription): Boolean {
        if (subscription.validFrom != null && subscription.validFrom!! > today()) return false
        if (subscription.validTo != null && subscription.validTo!! < today()) return false
        return true
    }

    /**
     * The result lives in the caller's scope and reads false until validLicenses yields its first
     * mapped value.
     */
    private fun CoroutineScope.checkLicense(check: (List<Subscription>) -> Boolean): StateFlow<Boolean> {
        return validLicenses.map { subscriptions ->
            check(subscriptions)
        }.stateIn(this, initialValue = false, started = SharingStarted.Eagerly)
    }

    /**
     * Refreshes the current list of licenses happens automatically
     */
    private suspend fun refreshLicenses() {
        logger.debug { "Refreshing licenses" }
        try {
            // The key is read once, so a change made during the fetch is handled by the next call,
            // which the key watcher triggers.
            val licenseKey = licenseKeyPropertyState.value
            if (licenseKey == null) {
                // without a key there are no licenses
                synchronized(this) {
                    // lastUpdate is left as it was here, so isOnline keeps its previous value when
                    // the key is cleared.
                    mutableAllLicenses.value = emptyList()
                }
                return
            }

            // Any exception from this call goes to the catch below and leaves the current list
            // untouched.
            val subscriptions = LicenseClient.listSubscriptions(licenseKey)

            // if licenses have updated, then emit change
            // comparison of lists works to compare contents
            if (subscriptions != mutableAllLicenses.value) {
                logger.info { "Licenses changed: $subscriptions" }
                synchronized(this) {
                    mutableAllLicenses.value = subscriptions
                }
            }
            // Set after every successful fetch, even when the list did not change.
            lastUpdate = now()

            logger.debug { "Refreshing licenses... $mutableAllLicenses}" }

        } catch (err: Throwable) {
            // The last known list is kept, so the licensed-state flows keep their values while
            // isOnline becomes false.
            logger.warn(err) { "Failed to refresh licenses" }
            lastUpdate = null
        }
    }


    /**
     * For example, if a valid subscription's productNbr equals this product's key, the returned
     * flow turns true.
     */
    fun CoroutineScope.argon0DTEOpeningPut20LicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_20.productKey }
        }

    fun CoroutineScope.argon4DTEWeeklyLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY.productKey }
        }

    fun CoroutineScope.argon45DTEStrangleLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_ARGON_45DTE_STRANGLE.productKey }
        }


    fun CoroutineScope.argonSmartEntryLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_ARGON_SMART_ENTRY.productKey }
        }

    fun CoroutineScope.argonFibonacciLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_ARGON_FIBONACCI.productKey }
        }

    fun CoroutineScope.argonIncomeTradeLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_ARGON_INCOME_TRADE.productKey }
        }

    /**
     * True when a valid subscription matches any one of the six Argon product keys.
     */
    fun CoroutineScope.argonLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription ->
                listOf(
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_20.productKey,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY.productKey,
                    LicenseConst.PRODUCT_ARGON_45DTE_STRANGLE.productKey,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY.productKey,
                    LicenseConst.PRODUCT_ARGON_FIBONACCI.productKey,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE.productKey
                ).contains(subscription.productNbr)
            }
        }

    fun CoroutineScope.carbonPositionViewLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_CARBON_OPTION_VIEWER.productKey }
        }

    fun CoroutineScope.carbonToolingLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_CARBON_TOOLING.productKey }
        }

    /**
     * True when a valid subscription matches either the option viewer key or the tooling key.
     */
    fun CoroutineScope.carbonLicensedState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription ->
                listOf(
                    LicenseConst.PRODUCT_CARBON_OPTION_VIEWER.productKey,
                    LicenseConst.PRODUCT_CARBON_TOOLING.productKey,
                ).contains(subscription.productNbr)
            }
        }

    fun CoroutineScope.titanLicensedStateState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.PRODUCT_TITAN.productKey }
        }

    /**
     * Feature switches use the same subscription matching as products, keyed by their own
     * LicenseConst entries.
     */
    fun CoroutineScope.featureDevState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.FEATURE_DEV.productKey }
        }

    fun CoroutineScope.featureIgnorePreconditionState(): StateFlow<Boolean> =
        checkLicense { subscriptions ->
            subscriptions.any { subscription -> subscription.productNbr == LicenseConst.FEATURE_IGNORE_PRECONDITION.productKey }
        }

    /**
     * Cancelling this scope stops the heartbeat, the key watcher and the validLicenses sharing;
     * flows made by checkLicense stay in their callers' scopes.
     */
    override fun close() {
        cancel()
    }
}
