/*
 * Keeps one UI state for the pre-earnings panel in a StateFlow, which two collectors started at
 * initialization keep up to date. One collector copies in each scanner snapshot and repairs the
 * ticker and strike selection. The other copies the strategy's order status whenever it carries a
 * message. The setters change only the user's choices, startScan submits a scan task, and
 * placeOrder and openInOptionStrat read the current snapshot, return early if any input is
 * missing, and pass the ticker, both expiries, the formatted strikes and the quantity to the
 * strategy. The collectors and order placement run in this object's own supervisor scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.business.strategy.PreEarningsScanTask
import com.weldenor.trading.lot.business.strategy.PreEarningsScanner
import com.weldenor.trading.lot.business.strategy.PreEarningsStrategy
import com.weldenor.trading.lot.business.strategy.state.BandStrike
import com.weldenor.trading.lot.business.strategy.state.PreEarningsCandidate
import com.weldenor.trading.lot.business.strategy.state.PreEarningsScanState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.optionstrat.url.OptionStratUrlBuilder

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.datetime.until

/**
 * Headless coordinator for the pre-earnings panel. Mirrors the scanner and
 * strategy state into [UiState] and places orders through the desk picked in
 * [deskSelection]; order placement requires a healthy desk with orders.
 */
internal object PreEarningsController: CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()) {

    /**
     * Immutable snapshot of the panel; the derived properties below are recomputed on every read
     * rather than stored.
     */
    data class UiState(
        val scan: PreEarningsScanState = PreEarningsScanState(),
        val selectedTicker: String? = null,
        val putStrike: BandStrike? = null,
        val callStrike: BandStrike? = null,
        val quantity: Int = 1,
        val transmit: Boolean = false,
        val orderStatus: StrategyStatus = StrategyStatus.Idle,
        val orderMessage: StrategyMessage? = null,
    ) {
        /**
         * Null both when nothing is selected and when the selected ticker is no longer among the
         * scanned candidates.
         */
        val selectedCandidate: PreEarningsCandidate?
            get() = scan.candidates.firstOrNull { it.ticker == selectedTicker }

        /**
         * Building legs needs both expiry dates, so a candidate missing either one disables the
         * builder and ordering.
         */
        val builderEnabled: Boolean
            get() = selectedCandidate?.run { ed1 != null && ed2 != null } ?: false

        val orderRunning: Boolean
            get() = orderStatus == StrategyStatus.Running

        /**
         * A quantity of 0 or 1001 disables placement, as does an order already running, so a
         * second click cannot start a parallel placement.
         */
        val canPlaceOrder: Boolean
            get() = builderEnabled && putStrike != null && callStrike != null &&
                quantity in 1..1000 && !orderRunning

        val canPlace: Boolean
            get() = canPlaceOrder

        val candidates: List<PreEarningsCandidate>
            get() = scan.candidates

        /** The band strikes the selected candidate offers for the put and the call leg. */
        val putStrikes: List<BandStrike>
            get() = selectedCandidate?.bandPuts.orEmpty()

        val callStrikes: List<BandStrike>
            get() = selectedCandidate?.bandCalls.orEmpty()

        /** Status and message of the last order placement. */
        val order: SimpleStrategyState
            get() = SimpleStrategyState(status = orderStatus, message = orderMessage)
    }

    /**
     * Every write goes through update, which may rerun its lambda if another writer got in first,
     * so those lambdas only build copies and have no side effects.
     */
    private val mutableState = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutableState

    private val strategy = PreEarningsStrategy()
    val alerts: SharedFlow<StrategyAlert>
        get() = strategy.alerts

    init {
        launch {
            // Runs for the object's lifetime, so every new scan result replaces the candidate list
            // immediately.
            PreEarningsScanner.state.collect { scan ->
                mutableState.update { st ->
                    // Keep a selection that is still listed, otherwise default to the first candidate.
                    val kept = st.selectedTicker?.takeIf { ticker -> scan.candidates.any { it.ticker == ticker } }
                    // If the old ticker is gone, the first candidate is selected; an empty
                    // candidate list leaves both the ticker and the strikes null.
                    val fresh = kept ?: scan.candidates.firstOrNull()?.ticker
                    val candidate = scan.candidates.firstOrNull { it.ticker == fresh }
                    // When the ticker is unchanged, the user's strikes are kept and only a missing
                    // one is filled from the first band entry; when it changes, both strikes reset
                    // to the new candidate's first band entries.
                    st.copy(
                        scan = scan,
                        selectedTicker = fresh,
                        putStrike = if (fresh == st.selectedTicker) st.putStrike ?: candidate?.bandPuts?.firstOrNull()
                        else candidate?.bandPuts?.firstOrNull(),
                        callStrike = if (fresh == st.selectedTicker) st.callStrike ?: candidate?.bandCalls?.firstOrNull()
                        else candidate?.bandCalls?.firstOrNull(),
                    )
                }
            }
        }
        launch {
            strategy.state.collect { strategyState ->
                val message = strategyState.message ?: return@collect
                mutableState.update { it.copy(orderStatus = strategyState.status, orderMessage = message) }
            }
        }
    }

    val deskSelection = AccountChoice(scope = this)

    fun startScan() {
        // Checks the mirrored scan status, so it only prevents a second submission once the
        // scanner has reported Running.
        if (state.value.scan.status == StrategyStatus.Running) return
        TaskManager.submit(PreEarningsScanTask(ConnectionManager.activeMarket.value))
    }

    /**
     * Reselecting the current ticker is a no-op that keeps the chosen strikes; a null or unlisted
     * ticker clears the selection and both strikes.
     */
    fun select(ticker: String?) = mutableState.update { st ->
        if (st.selectedTicker == ticker) return@update st
        val candidate = st.scan.candidates.firstOrNull { it.ticker == ticker }
        st.copy(
            selectedTicker = candidate?.ticker,
            putStrike = candidate?.bandPuts?.firstOrNull(),
            callStrike = candidate?.bandCalls?.firstOrNull(),
        )
    }

    fun setPutStrike(strike: BandStrike) = mutableState.update { it.copy(putStrike = strike) }

    fun setCallStrike(strike: BandStrike) = mutableState.update { it.copy(callStrike = strike) }

    /**
     * The value is not validated here; canPlaceOrder enforces the 1..1000 range.
     */
    fun setQuantity(value: Int) = mutableState.update { it.copy(quantity = value) }

    fun setTransmit(value: Boolean) = mutableState.update { it.copy(transmit = value) }

    fun openInOptionStrat() {
        val st = state.value
        val candidate = st.selectedCandidate ?: return
        val ed1 = candidate.ed1 ?: return
        val ed2 = candidate.ed2 ?: return
        val putStrike = st.putStrike ?: return
        val callStrike = st.callStrike ?: return
        // Legs are built for a quantity of 1, and each leg's quantity is multiplied by the bundle
        // quantity; a failed Outcome ends the call silently.
        val legs = (strategy.buildLegs(
            underlying = Stock(candidate.ticker),
            expirations = expirations(ed1, ed2),
            putStrike = PreEarningsView.formatStrike(putStrike.strike),
            callStrike = PreEarningsView.formatStrike(callStrike.strike),
            quantity = "1",
        ) as? Outcome.Ok)?.value ?: return
        OptionStratUrlBuilder().run {
            legs.legs.forEach { addLeg(it.contract, (it.quantity * legs.quantity).toXBigNum()) }
            // The browser opens only when the builder reports that it has enough to form a URL.
            if (canBuild()) {
                openURL(buildUrl())
            }
        }
    }

    fun placeOrder() {
        val st = state.value
        // The null checks below repeat conditions in canPlaceOrder so that the values can be used
        // as non-null.
        if (!st.canPlaceOrder) return
        val candidate = st.selectedCandidate ?: return
        val ed1 = candidate.ed1 ?: return
        val ed2 = candidate.ed2 ?: return
        val putStrike = st.putStrike ?: return
        val callStrike = st.callStrike ?: return
        // Without a selected desk that is healthy and has orders, nothing happens and no message
        // is shown.
        val choice = deskSelection.value.value ?: return
        if (!choice.healthy || choice.orders == null) return
        // Placement runs asynchronously with the snapshot taken above, so edits made after the
        // click do not change this order.
        launch {
            strategy.placeOrder(
                desk = choice,
                stock = Stock(candidate.ticker),
                expirations = expirations(ed1, ed2),
                putStrike = PreEarningsView.formatStrike(putStrike.strike),
                callStrike = PreEarningsView.formatStrike(callStrike.strike),
                quantity = "${st.quantity}",
                transmit = st.transmit,
            )
        }
    }

    // Day counts are taken from today's date in the New York time zone.
    private fun expirations(ed1: LocalDate, ed2: LocalDate): PreEarningsStrategy.Expirations {
        val today = Clock.System.todayIn(TimeZone.of("America/New_York"))
        // until counts whole days, so an expiry three days after today gives 3 and an expiry
        // already past gives a negative count.
        return PreEarningsStrategy.Expirations(
            expiryShort = ed1,
            expiryLong = ed2,
            dteShort = today.until(ed1, DateTimeUnit.DAY).toInt(),
            dteLong = today.until(ed2, DateTimeUnit.DAY).toInt(),
        )
    }
}
