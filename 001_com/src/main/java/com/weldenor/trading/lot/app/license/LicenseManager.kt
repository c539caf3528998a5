/*
 * Keeps the subscriptions fetched for the current license key and answers whether a product or
 * feature is licensed today. Setting licenseKeyProperty launches a refresh on an IO coroutine that
 * replaces allLicenses, and validLicenses is a live view of it filtered by date range. lastUpdate
 * records whether the most recent fetch succeeded. Each product check looks up its product number
 * in the filtered view, and the group checks combine these with OR.
 */
package com.weldenor.trading.lot.app.license

import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.license.client.LicenseClient
import com.weldenor.trading.license.common.data.Subscription
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

object LicenseManager : CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * Every change to this value, including a change to null, starts a refresh through the
     * listener set up in init.
     */
    val licenseKeyProperty = SimpleObjectProperty<String>()


    val allLicenses: ObservableList<Subscription> = FXCollections.observableArrayList<Subscription>()

    /**
     * FilteredList re-runs the predicate only when allLicenses changes. A subscription that
     * expires between refreshes therefore stays in this view until the next setAll.
     */
    val validLicenses: ObservableList<Subscription> = FilteredList(allLicenses) { it.isValid() }

    /**
     * Null means there has been no successful fetch yet, or the last fetch failed.
     */
    private var lastUpdate: Instant? = null

    private val REFRESH_INTERVAL = 1.minutes

    private val logger = LoggerFactory.getLogger(LicenseManager::class.java)

    init {
        // Each key change launches its own coroutine, so overlapping refreshes can finish in
        // either order, and the one that finishes last sets the lists.
        licenseKeyProperty.addListener { _, _, _ ->
            launch {
                refreshLicenses()
            }
        }
    }

    fun isOnline(): Boolean {
        return lastUpdate != null
    }

    fun hasValidLicense(productNbr: String): Boolean {
        // isValid is checked again here because the filtered view can still hold a subscription
        // whose dates have lapsed since the last refresh.
        val license = findLicense(productNbr)
        return license?.isValid() ?: false
    }

    fun findLicense(productNbr: String): Subscription? {
        // Returns only the first match when several subscriptions share a product number, and null
        // when none is in the filtered view.
        return validLicenses.firstOrNull { it.productNbr == productNbr }
    }

    /**
     * Both bounds are inclusive and a null bound is open-ended, so a subscription whose validTo
     * equals today still passes.
     */
    fun Subscription.isValid(): Boolean {
        if (validFrom != null && validFrom!! > today()) {
            // Not yet valid
            return false
        }
        if (validTo != null && validTo!! < today()) {
            // No longer valid
            return false
        }
        return true
    }

    private suspend fun refreshLicenses() {
        try {
            val results = LicenseClient.listSubscriptions(licenseKeyProperty.get())
            // setAll replaces the contents as one change, so validLicenses is re-filtered once.
            allLicenses.setAll(results)
            lastUpdate = now()
            logger.debug("Refreshing licenses... ${allLicenses.size}}")
        } catch (e: Throwable) {
            // treat all licenses as invalid when the refresh fails
            allLicenses.clear()
            logger.warn("Failed to refresh licenses", e)
            // After a failure the list is empty, so every check returns false, and isOnline also
            // returns false.
            lastUpdate = null
        }
    }

    fun isArgon0DTEOpeningPut20Licensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_ARGON_0DTE_OPENING_PUT_20.productKey)
    fun isArgon4DTEWeeklyLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_ARGON_4DTE_WEEKLY.productKey)
    fun isArgon45DTEStrangleLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_ARGON_45DTE_STRANGLE.productKey)
    fun isArgonSmartEntryLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_ARGON_SMART_ENTRY.productKey)
    fun isArgonFibonacciLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_ARGON_FIBONACCI.productKey)
    fun isArgonIncomeTradeLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_ARGON_INCOME_TRADE.productKey)

    fun isArgonLicensed(): Boolean {
        // True if any one of the six Argon products has a valid subscription.
        return isArgon0DTEOpeningPut20Licensed() || isArgon4DTEWeeklyLicensed() || isArgon45DTEStrangleLicensed() || isArgonSmartEntryLicensed() || isArgonFibonacciLicensed() || isArgonIncomeTradeLicensed()
    }

    fun isCarbonToolingLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_CARBON_TOOLING.productKey)
    fun isCarbonPositionViewLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_CARBON_OPTION_VIEWER.productKey)

    fun isCarbonLicensed(): Boolean {
        return isCarbonToolingLicensed() || isCarbonPositionViewLicensed()
    }

    fun isLOTEarningsVolaEdgeLicensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_LOT_EARNING_VOLA_EDGE.productKey)
    fun isLOT0DTEDaily1415Licensed(): Boolean = hasValidLicense(LicenseConst.PRODUCT_LOT_0DTE_DAILY_1415.productKey)
    /**
     * Either one of the two LOT products is enough for sandbox access.
     */
    fun isSandboxLicensed(): Boolean = isLOTEarningsVolaEdgeLicensed() || isLOT0DTEDaily1415Licensed()

    /**
     * Feature flags are resolved by the same product-number lookup as products.
     */
    fun isFeatureAi(): Boolean = hasValidLicense(LicenseConst.FEATURE_AI.productKey)
    fun isFeatureIgnorePreCondition(): Boolean = hasValidLicense(LicenseConst.FEATURE_IGNORE_PRECONDITION.productKey)
    fun isFeatureDev(): Boolean = hasValidLicense(LicenseConst.FEATURE_DEV.productKey)
}
