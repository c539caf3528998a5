package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relayclient.desktop.StrategyStatsProvider
import com.weldenor.trading.lot.relayclient.model.StrategyId
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Zählt je **verbundenem Trading-Gerät** (cIdPub) und Strategie die Transitions **heute** sowie je
 * Strategie die Uhrzeit der zuletzt erfassten Transition. Nicht persistent (Prozess-Laufzeit); die
 * Tageszählung wird mit einem neuen Kalendertag auf null zurückgesetzt.
 */
object RelayTransitionStats : StrategyStatsProvider {

	/**
	 * The controller is the Base64Url text of cIdPub, because ByteArray equality is by identity
	 * and would never match as a map key.
	 */
	private data class Key(val controller: String, val strategy: StrategyId)

	private val lock = Any()
	private var day: LocalDate = today()
	private val countsToday = HashMap<Key, Int>()
	private val lastTransition = HashMap<StrategyId, Instant>() // je Strategie

	/**
	 * Only counts are cleared on a new day; lastTransition keeps its value across days.
	 */
	private fun rolloverIfNeeded() {
		val today = today()
		if (today != day) {
			day = today
			countsToday.clear()
		}
	}

	/** Erfasst eine Transition des Geräts [cIdPub] auf [strategy]. */
	fun record(cIdPub: ByteArray, strategy: StrategyId) = synchronized(lock) {
		rolloverIfNeeded()
		val key = Key(Base64Url.encode(cIdPub), strategy)
		// A missing key counts as zero, so the first transition of the day stores 1.
		countsToday[key] = (countsToday[key] ?: 0) + 1
		lastTransition[strategy] = Clock.System.now()
	}

	/**
	 * Rolls over before reading, so a day change with no transitions recorded since still reports
	 * 0.
	 */
	override suspend fun transitionsToday(cIdPub: ByteArray, id: StrategyId): Int = synchronized(lock) {
		rolloverIfNeeded()
		countsToday[Key(Base64Url.encode(cIdPub), id)] ?: 0
	}

	override suspend fun lastTransitionAt(id: StrategyId): Instant? = synchronized(lock) {
		lastTransition[id]
	}

	/**
	 * Uses the system default zone, so the day boundary follows local midnight and shifts if the
	 * zone changes.
	 */
	private fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
}
