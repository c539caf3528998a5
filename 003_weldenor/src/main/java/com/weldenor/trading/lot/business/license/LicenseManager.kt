/*
 * Loads the user's subscriptions from the license server and turns them into product flags,
 * quantity limits and capital limits, each exposed as a StateFlow. A loop started in init calls
 * refreshLicenses about once a minute, and every new value of licenseKeyPropertyState launches one
 * more refresh. Results go into mutableAllLicenses, and validLicenses keeps only the subscriptions
 * whose date range covers today. Each *State method builds its flow from validLicenses, either
 * through checkLicense or through the same map-then-stateIn pattern, so it starts with the current
 * answer and follows later changes. A rejected key clears the licenses at once; other failures
 * keep them for a five-minute grace period. close cancels the object's scope.
 */
package com.weldenor.trading.lot.business.license

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.license.client.LicenseClient
import com.weldenor.trading.license.client.LicenseRequestException
import com.weldenor.trading.license.common.data.Subscription
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.strategy.EgsStrategy
import com.weldenor.trading.lot.business.strategy.SmartEntryEquitiesStrategy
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
 * The object is a CoroutineScope by delegation to CoroutineScope(Dispatchers.IO), so launch and
 * stateIn(this, ...) inside it run on the IO dispatcher. That scope has a plain Job, so a failure
 * escaping a launched block would cancel it. refreshLicenses catches every Throwable, so the
 * periodic loop does not end that way.
 */
object LicenseManager : CoroutineScope by CoroutineScope(Dispatchers.IO), AppCloseable {

    private val logger = KotlinLogging.logger {}

    /**
     * Holds the license key used for queries; null means there is no key, and refreshLicenses then
     * clears the list and sets loaded back to false. The collector in init triggers refreshNow on
     * every emitted value, including the initial one. Assigning a value equal to the current one
     * emits nothing, so it does not start a refresh.
     */
    var licenseKeyPropertyState = MutableStateFlow<String?>(null)

    /**
     * Holds every subscription from the last accepted server answer, with no date filtering. Only
     * refreshLicenses and handleTransientFailure write it, and each write is inside
     * synchronized(this).
     */
    private val mutableAllLicenses = MutableStateFlow<List<Subscription>>(emptyList())

    /**
     * Exposes the same flow read-only, so it also contains subscriptions that have not started yet
     * or have already expired.
     */
    val allLicenses: StateFlow<List<Subscription>>
        get() = mutableAllLicenses

    /**
     * Licenses whose validity dates cover today (see [isValid]).
     */
    val validLicenses: StateFlow<List<Subscription>> = mutableAllLicenses
        .map { it.filter { sub -> isValid(sub) } }
        .stateIn(this, SharingStarted.Eagerly, emptyList())

    /**
     * Starts false and becomes true once a refresh reaches a definite result: a success, a
     * rejected key, or a grace period that ran out. It goes back to false when no key is set. A
     * failure inside the grace period leaves it unchanged.
     */
    private val mutableLicensesLoaded = MutableStateFlow(false)
    val licensesLoaded: StateFlow<Boolean>
        get() = mutableLicensesLoaded

    /**
     * Grace period during which the last known licenses are kept when refreshing them fails
     * for a reason other than a rejected license key.
     */
    private val GRACE_PERIOD = 5.minutes

    /**
     * Is null before the first success and after a rejected key. In both cases the next transient
     * failure clears the licenses immediately instead of keeping them.
     */
    private var lastSuccessfulUpdate: Instant? = null
    /**
     * Becomes true only after listSubscriptions returns, and false on any caught failure. A
     * refresh that stops early because there is no key leaves it as it was.
     */
    private var lastRefreshSucceeded = false

    /**
     * Sets the pause after each refresh in the init loop. The real period is one minute plus
     * however long the request takes.
     */
    private val REFRESH_INTERVAL = 1.minutes

    /**
     * Whether the latest license refresh succeeded.
     */
    fun isOnline(): Boolean {
        // Returns false until the first refresh succeeds.
        return lastRefreshSucceeded
    }

    /**
     * Refresh the licenses on the background and update the state
     */
    fun refreshNow() {
        // Returns at once. Several calls, together with the periodic loop, can run refreshLicenses
        // at the same time in this object's IO scope.
        launch {
            refreshLicenses()
        }
    }

    /**
     * Check whether the subscription is valid based on its validity dates
     */
    internal fun isValid(subscription: Subscription): Boolean {
        // Both ends are inclusive and compared against today(). With validFrom = today and validTo
        // = today the subscription is valid. A null date leaves that end open, so a subscription
        // with neither date is always valid.
        if (subscription.validFrom != null && subscription.validFrom!! > today()) {
            return false
        }
        if (subscription.validTo != null && subscription.validTo!! < today()) {
            return false
        }
        return true
    }

    /** Shared eagerly from the start. */
    private fun checkLicense(
        scope: CoroutineScope,
        check: (List<Subscription>) -> Boolean
    ): StateFlow<Boolean> {
        // The initial value is computed synchronously from validLicenses.value, so a caller
        // reading .value right away sees the real answer rather than a default false. map then
        // re-runs check on each new list for as long as the caller's scope lives. stateIn skips
        // results equal to the previous one, so collectors are only notified when the answer
        // flips.
        return validLicenses.map { check(it) }.stateIn(scope, SharingStarted.Eagerly, check(validLicenses.value))
    }

    /**
     * Called by the init loop and by refreshNow. The outcomes are: no key clears the list and sets
     * loaded to false; success replaces the list if it differs and sets loaded to true; a rejected
     * key clears the list and sets loaded to true; any other failure goes through the grace-period
     * rule in handleTransientFailure.
     */
    internal suspend fun refreshLicenses() {
        logger.debug { "Refreshing licenses" }

        try {
            // The key is read once per refresh, so a key change during a request only affects a
            // later refresh; the collector in init schedules that one.
            val licenseKey = licenseKeyPropertyState.value ?: run {
                // This early return happens inside try before any request. It therefore leaves
                // lastRefreshSucceeded and lastSuccessfulUpdate untouched.
                synchronized(this) {
                    mutableAllLicenses.value = emptyList()
                }
                mutableLicensesLoaded.value = false
                return
            }
            // Exceptions from this call decide which of the catch branches below handles the
            // failure.
            val result = LicenseClient.listSubscriptions(licenseKey)
            // Lists are compared by equality, so the write and the info log happen only when the
            // server's answer actually differs from the stored list.
            if (result != mutableAllLicenses.value) {
                logger.info { "Licenses changed: $result" }
                synchronized(this) {
                    mutableAllLicenses.value = result
                }
            }
            // The grace period in handleTransientFailure is measured from this moment. Every
            // success restarts the five-minute window.
            lastSuccessfulUpdate = now()
            lastRefreshSucceeded = true
            mutableLicensesLoaded.value = true
            logger.debug {
                "Refreshing licenses... $mutableAllLicenses}"
            }
        } catch (e: LicenseRequestException) {
            lastRefreshSucceeded = false

            if (e.isAuthError) {
                // The server rejected the license key: drop the licenses immediately and
                // without grace period; periodic refreshing continues.
                logger.warn(e) { "License server rejected the license key, clearing licenses" }
                // Clearing this timestamp means that a later transient failure, with no success in
                // between, takes the clearing branch of handleTransientFailure rather than the
                // keeping branch.
                lastSuccessfulUpdate = null
                synchronized(this) {
                    mutableAllLicenses.value = emptyList()
                }
                // Loaded is set to true because the result is definite: an empty license list, not
                // an unknown one.
                mutableLicensesLoaded.value = true
            } else {
                // Other request errors: apply the grace period.
                handleTransientFailure(e)
            }
        } catch (e: Throwable) {
            // Any other failure: apply the grace period; periodic refreshing continues.
            lastRefreshSucceeded = false
            // lastSuccessfulUpdate is left as it was on this path, so handleTransientFailure
            // decides based on the last real success.
            handleTransientFailure(e)
        }
    }

    override fun close() {
        // Cancels the object's Job. This stops the refresh loop, the key collector, any pending
        // refreshNow launches and the coroutine sharing validLicenses. Flows built in callers'
        // scopes keep running but hold their last value, since validLicenses no longer changes.
        cancel()
    }

    /**
     * Grace period: keep the last known licenses for a short time after a failed refresh, then
     * clear them. Used for failures other than a rejected license key.
     */
    private fun handleTransientFailure(e: Throwable) {
        val lastUpdate = lastSuccessfulUpdate
        // Example: last success at 10:00 and a failure at 10:04 gives 4 minutes, which is within
        // 5, so the licenses are kept. A failure at 10:06 clears them. Exactly 5 minutes still
        // keeps them. If lastUpdate is null, the first failure clears them.
        if (lastUpdate != null && (now() - lastUpdate) <= GRACE_PERIOD) {
            // Still within the grace period since the last successful update
            logger.warn(e) { "Failed to refresh licenses, keeping last state for up to $GRACE_PERIOD" }
        } else {
            logger.warn(e) { "Failed to refresh licenses for more than $GRACE_PERIOD, clearing licenses" }
            synchronized(this) {
                mutableAllLicenses.value = emptyList()
            }
            // Loaded is set to true even though the list is now empty, so a first refresh that
            // fails still ends the not-loaded state.
            mutableLicensesLoaded.value = true
        }
    }

    init {
        // Runs on first access to the object; the object is handed to AppLifecycle as an
        // AppCloseable.
        AppLifecycle.register(this)
        // Refresh licenses periodically
        launch {
            // Runs until the scope is cancelled. The first refresh happens immediately, with the
            // delay coming only after it.
            while (true) {
                refreshLicenses()
                delay(REFRESH_INTERVAL)
            }
        }
        launch {
            // A StateFlow gives its current value to a new collector, so this fires once at start.
            // Together with the loop, that makes two refreshes right away.
            licenseKeyPropertyState.collect { refreshNow() }
        }
    }

    /**
     * Passes if any valid subscription is one of the four opening-put tiers. The IWM opening put
     * is checked separately by argon0DTEOpeningPutIWMLicensedState.
     */
    fun argon0DTEOpeningPutLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_S.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_M.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_L.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_UNLIMITED.key
                )
            }
        }
    }

    fun argon0DTEOpeningPutIWMLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_IWM_OPENING_PUT_UNLIMITED.key }
        }
    }

    fun argon0DTEClosingPutLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_CLOSING_PUT.key }
        }
    }

    fun argon0DTESpxIronCondorLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_SPX_IRON_CONDOR.key }
        }
    }

    fun argon4DTEWeeklyLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_S.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_M.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_L.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_UNLIMITED.key
                )
            }
        }
    }

    fun argon45DTEStrangleLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr == LicenseConst.PRODUCT_ARGON_45DTE_STRANGLE.key
            }
        }
    }

    fun argonFibonacciLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_FIBONACCI.key }
        }
    }

    fun argonIncomeTradeLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_S.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_M.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_L.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_UNLIMITED.key
                )
            }
        }
    }

    fun argonSmartEntryLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_FREEPLAN.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_S.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_M.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_L.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_UNLIMITED.key
                )
            }
        }
    }

    /**
     * Quantity limits use null to mean unlimited, so this flow is Int?. It repeats checkLicense's
     * eager pattern directly because checkLicense only produces Boolean.
     */
    fun argonSmartEntryMaxQuantityState(scope: CoroutineScope): StateFlow<Int?> =
        validLicenses.map { argonSmartEntryMaxQuantity(it) }.stateIn(scope, SharingStarted.Eagerly, argonSmartEntryMaxQuantity(validLicenses.value))

    /**
     * Gives a snapshot taken from validLicenses.value at call time, for code that does not collect
     * a flow.
     */
    val argonSmartEntryMaxQuantity: Int?
        get() = argonSmartEntryMaxQuantity(validLicenses.value)

    /**
     * Tiers are checked from highest to lowest, so the highest tier held wins. Holding S and L
     * gives 12. Unlimited gives null, the free plan alone gives 1, and no Smart Entry subscription
     * gives 0.
     */
    internal fun argonSmartEntryMaxQuantity(licenses: List<Subscription>): Int? {
        if (licenses.any {
                it.productNbr == LicenseConst.PRODUCT_ARGON_SMART_ENTRY_UNLIMITED.key
            }) {
            return null
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_SMART_ENTRY_L.key }) {
            return 12
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_SMART_ENTRY_M.key }) {
            return 5
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_SMART_ENTRY_S.key }) {
            return 2
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_SMART_ENTRY_FREEPLAN.key }) {
            return 1
        }
        return 0
    }

    fun argonSmartEntrySpxAllowedState(scope: CoroutineScope): StateFlow<Boolean> =
        checkLicense(scope) { argonSmartEntrySpxAllowed(it) }

    /** SPX is allowed for the paid tiers (S/M/L/Unlimited), not the free plan. */
    val argonSmartEntrySpxAllowed: Boolean
        get() = argonSmartEntrySpxAllowed(validLicenses.value)

    /**
     * The free plan is left out here, unlike in argonSmartEntryLicensedState. A free-plan-only
     * user is therefore licensed for Smart Entry but not allowed SPX.
     */
    private fun argonSmartEntrySpxAllowed(licenses: List<Subscription>): Boolean =
        licenses.any {
            it.productNbr in arrayOf(
                LicenseConst.PRODUCT_ARGON_SMART_ENTRY_S.key,
                LicenseConst.PRODUCT_ARGON_SMART_ENTRY_M.key,
                LicenseConst.PRODUCT_ARGON_SMART_ENTRY_L.key,
                LicenseConst.PRODUCT_ARGON_SMART_ENTRY_UNLIMITED.key
            )
        }

    /**
     * MMS has no free-plan key, so argonMmsMaxQuantity never returns 1.
     */
    fun argonMmsLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_ARGON_MMS_S.key,
                    LicenseConst.PRODUCT_ARGON_MMS_M.key,
                    LicenseConst.PRODUCT_ARGON_MMS_L.key,
                    LicenseConst.PRODUCT_ARGON_MMS_UNLIMITED.key
                )
            }
        }
    }

    /**
     * Uses the same eager map-then-stateIn pattern as the other limit flows, seeded from the
     * current valid list.
     */
    fun argonMmsMaxQuantityState(scope: CoroutineScope): StateFlow<Int?> =
        validLicenses.map { argonMmsMaxQuantity(it) }.stateIn(scope, SharingStarted.Eagerly, argonMmsMaxQuantity(validLicenses.value))

    val argonMmsMaxQuantity: Int?
        get() = argonMmsMaxQuantity(validLicenses.value)

    /**
     * Same highest-tier-first order: UNLIMITED gives null, L gives 12, M gives 5, S gives 2, and
     * no MMS subscription gives 0.
     */
    internal fun argonMmsMaxQuantity(licenses: List<Subscription>): Int? {
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_MMS_UNLIMITED.key }) {
            return null
        }

        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_MMS_L.key }) {
            return 12
        }

        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_MMS_M.key }) {
            return 5
        }

        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_MMS_S.key }) {
            return 2
        }

        return 0
    }

    fun argonPreEarningsLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_PRE_EARNINGS.key }
        }
    }

    /**
     * Gives one combined Argon flag: true when any valid subscription matches any key in this
     * list, including the free Smart Entry plan.
     */
    fun argonLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_S.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_M.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_L.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_UNLIMITED.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_IWM_OPENING_PUT_UNLIMITED.key,
                    LicenseConst.PRODUCT_ARGON_0DTE_SPX_IRON_CONDOR.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_S.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_M.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_L.key,
                    LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_UNLIMITED.key,
                    LicenseConst.PRODUCT_ARGON_45DTE_STRANGLE.key,
                    LicenseConst.PRODUCT_ARGON_FIBONACCI.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_S.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_M.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_L.key,
                    LicenseConst.PRODUCT_ARGON_INCOME_TRADE_UNLIMITED.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_FREEPLAN.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_S.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_M.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_L.key,
                    LicenseConst.PRODUCT_ARGON_SMART_ENTRY_UNLIMITED.key,
                    LicenseConst.PRODUCT_ARGON_MMS_S.key,
                    LicenseConst.PRODUCT_ARGON_MMS_M.key,
                    LicenseConst.PRODUCT_ARGON_MMS_L.key,
                    LicenseConst.PRODUCT_ARGON_MMS_UNLIMITED.key,
                    LicenseConst.PRODUCT_ARGON_PRE_EARNINGS.key
                )
            }
        }
    }

    /**
     * A null value in this flow means unlimited and 0 means not licensed, so collectors must not
     * treat null as zero.
     */
    fun argonOpeningPutMaxQuantityState(scope: CoroutineScope): StateFlow<Int?> =
        validLicenses.map { argonOpeningPutMaxQuantity(it) }.stateIn(scope, SharingStarted.Eagerly, argonOpeningPutMaxQuantity(validLicenses.value))

    val argonOpeningPutMaxQuantity: Int?
        get() = argonOpeningPutMaxQuantity(validLicenses.value)

    /**
     * Highest tier wins: UNLIMITED gives null, then L 12, M 5, S 2, otherwise 0. The IWM product
     * is handled by argonOpeningPutIWMMaxQuantity.
     */
    internal fun argonOpeningPutMaxQuantity(licenses: List<Subscription>): Int? {
        if (licenses.any {
                it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_UNLIMITED.key
            }) {
            return null
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_L.key }) {
            return 12
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_M.key }) {
            return 5
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_S.key }) {
            return 2
        }
        return 0
    }

    fun argonOpeningPutIWMMaxQuantityState(scope: CoroutineScope): StateFlow<Int?> =
        validLicenses.map { argonOpeningPutIWMMaxQuantity(it) }.stateIn(scope, SharingStarted.Eagerly, argonOpeningPutIWMMaxQuantity(validLicenses.value))

    val argonOpeningPutIWMMaxQuantity: Int?
        get() = argonOpeningPutIWMMaxQuantity(validLicenses.value)

    /**
     * The IWM opening put has only an unlimited key here, so the result is either null (unlimited)
     * or 0 (not licensed).
     */
    internal fun argonOpeningPutIWMMaxQuantity(licenses: List<Subscription>): Int? {
        if (licenses.any {
                it.productNbr == LicenseConst.PRODUCT_ARGON_0DTE_IWM_OPENING_PUT_UNLIMITED.key
            }) {
            return null
        }
        return 0
    }

    /**
     * The state and property use the 4DTEWeekly name while the helper is argon4DTEMaxQuantity; all
     * three read the same weekly tiers.
     */
    fun argon4DTEWeeklyMaxQuantityState(scope: CoroutineScope): StateFlow<Int?> =
        validLicenses.map { argon4DTEMaxQuantity(it) }.stateIn(scope, SharingStarted.Eagerly, argon4DTEMaxQuantity(validLicenses.value))

    val argon4DTEWeeklyMaxQuantity: Int?
        get() = argon4DTEMaxQuantity(validLicenses.value)

    // Nullable integer:
    // - Has a value -> Limited subscription (0 without subscription)
    // - Null -> Unlimited subscription
    internal fun argon4DTEMaxQuantity(licenses: List<Subscription>): Int? {
        // Highest tier wins: UNLIMITED gives null, L gives 12, M gives 5, S gives 2, and none
        // gives 0.
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_UNLIMITED.key }) {
            return null
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_L.key }) {
            return 12
        }

        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_M.key }) {
            return 5
        }

        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY_S.key }) {
            return 2
        }
        return 0
    }

    fun carbonPositionViewLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr == LicenseConst.PRODUCT_CARBON_OPTION_VIEWER.key
            }
        }
    }

    fun carbonControllingLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_CARBON_CONTROLLING.key }
        }
    }

    /**
     * Passes for either of the two Carbon keys. The day trading journal has its own check in
     * dayTradingJournalLicensedState.
     */
    fun carbonLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any {
                it.productNbr in arrayOf(
                    LicenseConst.PRODUCT_CARBON_CONTROLLING.key,
                    LicenseConst.PRODUCT_CARBON_OPTION_VIEWER.key
                )
            }
        }
    }

    /**
     * The unlimited tier is a FEATURE_ key, while S, M and L are PRODUCT_ keys; holding any of the
     * four counts as licensed.
     */
    fun titanEgsLicensedStateState(scope: CoroutineScope): StateFlow<Boolean> = checkLicense(scope) { licenses ->
        licenses.any {
            it.productNbr in arrayOf(
                LicenseConst.FEATURE_TITAN_EGS_UNLIMITED.key,
                LicenseConst.PRODUCT_TITAN_EGS_S.key,
                LicenseConst.PRODUCT_TITAN_EGS_M.key,
                LicenseConst.PRODUCT_TITAN_EGS_L.key
            )
        }
    }

    /**
     * In this XBigNum? flow, null means no capital cap and ZERO means not licensed, so the two
     * must be handled differently.
     */
    fun titanEgsMaxCapitalState(scope: CoroutineScope): StateFlow<XBigNum?> =
        validLicenses.map { titanEgsMaxCapital(it) }.stateIn(scope, SharingStarted.Eagerly, titanEgsMaxCapital(validLicenses.value))

    val titanEgsMaxCapital: XBigNum?
        get() = titanEgsMaxCapital(validLicenses.value)

    // Unlimited subscription: returns null to flag No Maximum Capital
    // Licensed subscription: return max capital on tier base, S, M, L
    internal fun titanEgsMaxCapital(licenses: List<Subscription>): XBigNum? {
        // Checked from the top tier down, so holding S and M yields
        // EgsStrategy.MAX_CAPITAL_TIER_M. The unlimited feature gives null before any tier is
        // looked at.
        if (licenses.any { it.productNbr == LicenseConst.FEATURE_TITAN_EGS_UNLIMITED.key }) {
            return null
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_EGS_L.key }) {
            return EgsStrategy.MAX_CAPITAL_TIER_L
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_EGS_M.key }) {
            return EgsStrategy.MAX_CAPITAL_TIER_M
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_EGS_S.key }) {
            return EgsStrategy.MAX_CAPITAL_TIER_S
        }
        // Without a licensed product the maximum capital is ZERO
        return XBigNum.ZERO
    }

    fun titanEgsBaseCapitalState(scope: CoroutineScope): StateFlow<XBigNum?> =
        validLicenses.map { titanEgsBaseCapital(it) }.stateIn(scope, SharingStarted.Eagerly, titanEgsBaseCapital(validLicenses.value))

    val titanEgsBaseCapital: XBigNum?
        get() = titanEgsBaseCapital(validLicenses.value)

    // Unlimited subscription: returns MusterDepot capital to use in the EGS strategies
    // Licensed subscription: return base capital on tier, S, M, L
    internal fun titanEgsBaseCapital(licenses: List<Subscription>): XBigNum? {
        // Null means the opposite of what it means in titanEgsMaxCapital. Here unlimited returns a
        // concrete value, EgsStrategy.MUSTERDEPOT_CAPITAL, and having no EGS subscription returns
        // null instead of ZERO.
        if (licenses.any { it.productNbr == LicenseConst.FEATURE_TITAN_EGS_UNLIMITED.key }) {
            return EgsStrategy.MUSTERDEPOT_CAPITAL
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_EGS_L.key }) {
            return EgsStrategy.BASE_CAPITAL_TIER_L
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_EGS_M.key }) {
            return EgsStrategy.BASE_CAPITAL_TIER_M
        }
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_EGS_S.key }) {
            return EgsStrategy.BASE_CAPITAL_TIER_S
        }
        return null
    }

    /**
     * The insider feature is a separate key that is not part of titanEgsLicensedStateState. It is
     * checked on its own, whether or not an EGS tier is held.
     */
    fun titanEgsInsiderLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_TITAN_EGS_INSIDER.key }
        }
    }

    /**
     * Either the paid Smart Entry product or its free plan is enough to pass this check.
     */
    fun titanSmartEntryLicensedState(scope: CoroutineScope): StateFlow<Boolean> = checkLicense(scope) { licenses ->
        licenses.any {
            it.productNbr in arrayOf(
                LicenseConst.PRODUCT_TITAN_SMART_ENTRY.key,
                LicenseConst.PRODUCT_TITAN_SMART_ENTRY_FREEPLAN.key
            )
        }
    }

    fun titanSmartEntryMaxRiskUsdState(scope: CoroutineScope): StateFlow<XBigNum?> =
        validLicenses.map { titanSmartEntryMaxRiskUsd(it) }.stateIn(scope, SharingStarted.Eagerly, titanSmartEntryMaxRiskUsd(validLicenses.value))

    val titanSmartEntryMaxRiskUsd: XBigNum?
        get() = titanSmartEntryMaxRiskUsd(validLicenses.value)

    /**
     * Smart Entry: Max Risk In USD
     * Unlimited subscription: null (No Maximum Risk in USD)
     * Free plan: SmartEntryEquitiesStrategy.MAX_RISK_USD_FREEPLAN
     * No subscription: XBigNum.ZERO
     */
    internal fun titanSmartEntryMaxRiskUsd(licenses: List<Subscription>): XBigNum? {
        // The paid product is checked first, so holding both the paid product and the free plan
        // yields null, meaning no risk cap.
        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_SMART_ENTRY.key }) {
            return null
        }

        if (licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_SMART_ENTRY_FREEPLAN.key }) {
            return SmartEntryEquitiesStrategy.MAX_RISK_USD_FREEPLAN
        }

        return XBigNum.ZERO
    }

    /**
     * Checks a single key, which is also one of the keys accepted by titanLicensedState.
     */
    fun titanOpeningStockLicensedState(scope: CoroutineScope): StateFlow<Boolean> = checkLicense(scope) { licenses ->
        licenses.any { it.productNbr == LicenseConst.PRODUCT_TITAN_OPENING_STOCK.key }
    }

    /**
     * Gives one combined Titan flag over the keys listed, which cover the EGS tiers, Smart Entry
     * with its free plan, and Opening Stock.
     */
    fun titanLicensedState(scope: CoroutineScope): StateFlow<Boolean> = checkLicense(scope) { licenses ->
        licenses.any {
            it.productNbr in arrayOf(
                LicenseConst.FEATURE_TITAN_EGS_UNLIMITED.key,
                LicenseConst.PRODUCT_TITAN_EGS_S.key,
                LicenseConst.PRODUCT_TITAN_EGS_M.key,
                LicenseConst.PRODUCT_TITAN_EGS_L.key,
                LicenseConst.PRODUCT_TITAN_SMART_ENTRY.key,
                LicenseConst.PRODUCT_TITAN_SMART_ENTRY_FREEPLAN.key,
                LicenseConst.PRODUCT_TITAN_OPENING_STOCK.key
            )
        }
    }

    fun featureTaskManager(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_TASK_MANAGER.key }
        }
    }

    /**
     * Uses the same FEATURE_DEV key as devSection, so the two flows always agree for the same
     * list.
     */
    fun featureDevState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_DEV.key }
        }
    }

    fun featureMt5Signal(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_MT5_SIGNAL.key }
        }
    }

    fun dayTradingJournalLicensedState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.PRODUCT_CARBON_DAYTRADING_JOURNAL.key }
        }
    }

    fun featureStreamingModeState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_STREAMING_MODE.key }
        }
    }

    fun featureRemoteControlState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_REMOTE_CONTROL.key }
        }
    }

    fun featureDevChannelState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_DEV_CHANNEL.key }
        }
    }

    fun featureIgnorePreconditionState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_IGNORE_PRECONDITION.key }
        }
    }

    fun featureTimeBasedTradingState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_TIME_BASED_TRADING.key }
        }
    }

    /**
     * Gives a synchronous answer without a scope. It filters mutableAllLicenses with isValid at
     * call time, so today() is checked on each call. validLicenses, by contrast, only re-filters
     * when the stored list itself changes.
     */
    fun getFeatureStoreTransmit(): Boolean = mutableAllLicenses.value.any {
        isValid(it) && it.productNbr == LicenseConst.FEATURE_STORE_TRANSMIT.key
    }

    /**
     * Flow form of the same check, built on validLicenses through checkLicense instead of
     * re-filtering the full list.
     */
    fun featureStoreTransmitState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_STORE_TRANSMIT.key }
        }
    }

    fun featureMcpState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_MCP.key }
        }
    }

    fun featureHideDisclaimerState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_HIDE_DISCLAIMER.key }
        }
    }

    fun featureShowStrategyTradesState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_SHOW_STRATEGY_TRADES.key }
        }
    }

    /**
     * Like every flag here, it passes only for a subscription whose dates cover today when
     * validLicenses was last computed.
     */
    fun featureEulaAcceptanceState(scope: CoroutineScope): StateFlow<Boolean> {
        return checkLicense(scope) { licenses ->
            licenses.any { it.productNbr == LicenseConst.FEATURE_EULA_ACCEPTANCE.key }
        }
    }

    // Dev section, enabled by the dev feature license
    fun devSection(scope: CoroutineScope): StateFlow<Boolean> = checkLicense(scope) { licenses ->
        licenses.any { it.productNbr == LicenseConst.FEATURE_DEV.key }
    }
}
