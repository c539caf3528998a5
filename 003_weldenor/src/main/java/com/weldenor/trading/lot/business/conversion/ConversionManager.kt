package com.weldenor.trading.lot.business.conversion

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.entity.query.QConversionRateDB
import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * Resolves conversion rates between two codes, backed by Ebean query beans
 * and a short-lived in-memory cache.
 *
 * A rate record says: "you can spend 1 [from] to get [rate] [to]".
 * The direct rate is used as-is.
 * The reverse rate is the inverse of the direct rate.
 *
 * The caches are cleared whenever a conversion rate is created or updated.
 */
@Suppress("RemoveExplicitTypeArguments")
object ConversionManager : AppCloseable, CoroutineScope by CoroutineScope(Dispatchers.IO), EnhancedTransactional
{

	private val rateBetweenLocation = ProfileLocation.create()
	private val fromDateLocation = ProfileLocation.create()
	private val fromFallbackLocation = ProfileLocation.create()
	private val exactLocation = ProfileLocation.create()
	private val findRateLocation = ProfileLocation.create()

	// ---------- Cache ----------

	private val ttl: Duration = 10.minutes

	private data class CacheKey(
		val from: String,
		val to: String,
		val date: LocalDate?,
	)

	private data class CachedRate(
		val rate: XBigNum?,
		val fetchedAt: TimeSource.Monotonic.ValueTimeMark,
	)

	private val cache: ConcurrentHashMap<CacheKey, CachedRate> = ConcurrentHashMap()

	// ---------- Within-days Rate Cache ----------

	private data class WithinDaysKey(
		val from: String,
		val to: String,
		val date: LocalDate,
		val maxDays: Int,
	)

	private val withinDaysCache: ConcurrentHashMap<WithinDaysKey, CachedRate> = ConcurrentHashMap()

	// Eagerly register for shutdown and clear the caches when rates change
	init
	{
		// Registered so that close runs at shutdown.
		AppLifecycle.register(this)
		launch {
			EventManager.events.expandCombinedEvents().collect { event ->
				when (event)
				{
					is ConversionRateCreatedEvent,
					is ConversionRateUpdatedEvent ->
					{
						// Both caches are dropped whole on any rate change, since a new record for
						// one pair can alter reverse and combined results for other keys.
						cache.clear()
						withinDaysCache.clear()
					}

					else                          -> {}
				}
			}
		}

	}

	// ---------- Rate lookup (with cache) ----------

	/**
	 * Get the conversion rate between [from] and [to].
	 *
	 * Tries the direct rate first ([from] → [to]).
	 * If no direct rate is found, tries the reverse ([to] → [from])
	 * and inverts it — this IS the rate (1 / rate), not a fallback.
	 * After that, tries a path over an intermediate code.
	 *
	 * With a specific date, looks for records up to that date.
	 * Without a date, uses the latest records available.
	 *
	 * @throws IllegalStateException if no rate can be found (neither direct, reverse nor over an intermediate code)
	 */
	fun getRate(from: String, to: String, date: LocalDate?): XBigNum
	{
		// Same code on both sides is always 1, with no query and no cache entry.
		if (from == to) return XBigNum.ONE

		val key = CacheKey(from, to, date)

		// Check cache
		val cached = cache[key]
		// An expired entry is not removed; it is overwritten after the next lookup. ValueTimeMark
		// is monotonic, so wall-clock changes do not alter the expiry.
		if (cached != null && cached.fetchedAt.elapsedNow() < ttl)
			// A cached null stands for "no rate found", so the miss is also cached and rethrown
			// until the entry expires, without querying again.
			return cached.rate ?: noRate(from, to, date)

		// Cache miss — do the work
		val rate = lookupRate(from, to, date)

		// Cache the result
		cache[key] = CachedRate(rate, TimeSource.Monotonic.markNow())

		return rate ?: noRate(from, to, date)
	}

	/**
	 * Like [getRate], but returns null instead of throwing when no rate exists.
	 */
	fun getRateOrNull(from: String, to: String, date: LocalDate?): XBigNum?
	{
		// runCatching turns the IllegalStateException from a missing rate into null, but it also
		// hides any other failure, such as a query error.
		return runCatching { getRate(from, to, date) }.getOrNull()
	}


	/**
	 * Get the conversion rate between [from] and [to], looking up to [maxDays] backward
	 * from [date].
	 *
	 * Finds the most recent rate within the window `[date - maxDays, date]`.
	 * Tries direct rate first, then reverse (inverted).
	 *
	 * @return the rate, or null if no rate exists in the date window.
	 */
	fun getRateWithinDays(from: String, to: String, date: LocalDate, maxDays: Int): XBigNum?
	{
		if (from == to) return XBigNum.ONE

		// maxDays is part of the key, so the same pair and date with different windows are cached
		// apart.
		val key = WithinDaysKey(from, to, date, maxDays)

		// Check cache
		val cached = withinDaysCache[key]
		if (cached != null && cached.fetchedAt.elapsedNow() < ttl)
			// A cached null is returned as is: this method reports a missing rate as null and does
			// not throw.
			return cached.rate

		// Cache miss — do the work
		val notBefore = date.minus(maxDays, DateTimeUnit.DAY)

		// Direct rate within range
		var rate = findRateBetween(from, to, notBefore, date)
		if (rate == null)
		{
			// Reverse rate within range, inverted
			val reverse = findRateBetween(to, from, notBefore, date)
			// Inverts a reverse record: 1 to = 4 from gives 1 from = 0.25 to.
			rate = reverse?.let { XBigNum.ONE / it }
		}

		// Cache the result
		withinDaysCache[key] = CachedRate(rate, TimeSource.Monotonic.markNow())

		return rate
	}

	// ---------- Internal helpers ----------

	private fun findRateBetween(from: String, to: String, notBefore: LocalDate, date: LocalDate): XBigNum?
	{
		// Both bounds are inclusive; the newest row in the window is taken.
		return QConversionRateDB()
			.setProfileLocation(rateBetweenLocation)
			.from.eq(from)
			.to.eq(to)
			.date.ge(notBefore)
			.date.le(date)
			.orderBy().date.desc()
			.setMaxRows(1)
			.findOne()?.rate
	}

	private fun noRate(from: String, to: String, date: LocalDate?): Nothing
	{
		throw IllegalStateException("No conversion rate found for $from → $to on $date")
	}

	/**
	 * Actual rate lookup — returns null when nothing is found.
	 *
	 * Logic:
	 * 1. Try direct rate (see [findRate])
	 * 2. Try reverse rate → invert it
	 * 3. Try combined path: query rates FROM [from], then look up [to] → each
	 *    intermediate code and divide
	 */
	private fun lookupRate(
		from: String,
		to: String,
		date: LocalDate?
	): XBigNum?
	{
		// 1. Direct
		findRate(from, to, date)?.let { return it }

		// 2. Reverse (invert)
		findRate(to, from, date)?.let { return XBigNum.ONE / it }

		// 3. Combined paths (same date first, then latest available date)
		// First pass: only rates for `date` exactly — return early if found
		if (date != null)
		{
			// Exact-date pass: runs only with a date and is tried before the wider search, so
			// same-day cross rates take precedence over older ones.
			val fromRates = QConversionRateDB()
				.setProfileLocation(fromDateLocation)
				.from.eq(from)
				.date.eq(date)
				.findList()
			for (fr in fromRates)
			{
				val toRate = findRateExact(to, fr.to!!, date) ?: continue
				// Cross rate from two rates on the same date: fr.rate is [from]→X and toRate is
				// [to]→X, so [from]→[to] = fr.rate / toRate. Example: 1 from = 4 X and 1 to = 2 X
				// give 4 / 2 = 2. The first intermediate that has a matching [to] record wins.
				return fr.rate!! / toRate
			}
		}

		// Fallback: most recent rates up to the date (any date when none is given)
		val fromRatesFallback = QConversionRateDB()
			.setProfileLocation(fromFallbackLocation)
			.from.eq(from)
			.let {
				// Without a date, every record for [from] is scanned, newest first.
				if (date != null) it.date.le(date)
				else it
			}
			.orderBy().date.desc()
			.findList()
		for (fr in fromRatesFallback)
		{
			// Looks up [to]→intermediate as of the intermediate record's own date, so both legs
			// stay no newer than that record. Rows come newest first, so the newest usable path
			// wins.
			val toRate = findRate(to, fr.to!!, fr.date) ?: continue
			return fr.rate!! / toRate
		}

		return null
	}

	/**
	 * Like [findRate] but only matches an exact date — used in the first pass.
	 */
	private fun findRateExact(from: String, to: String, date: LocalDate): XBigNum?
	{
		return QConversionRateDB()
			.setProfileLocation(exactLocation)
			.from.eq(from)
			.to.eq(to)
			.date.eq(date)
			.findOne()?.rate
	}

	/**
	 * Find a rate record for a specific from→to pair.
	 *
	 * With date: tries the exact date first, then falls back to the latest
	 * date that is ≤ the requested date.
	 *
	 * Without date: returns the latest rate.
	 */
	private fun findRate(from: String, to: String, date: LocalDate?): XBigNum?
	{
		// Try exact date first
		if (date != null)
		{
			// The exact-date match returns first; otherwise the newest record on or before the
			// date is used, or the newest overall when date is null.
			findRateExact(from, to, date)?.let { return it }
		}

		// Try date ≤ requested
		return QConversionRateDB()
			.setProfileLocation(findRateLocation)
			.from.eq(from)
			.to.eq(to)
			.let {
				if (date != null) it.date.le(date)
				else it
			}
			.orderBy().date.desc()
			.setMaxRows(1)
			.findOne()?.rate
	}

	// Cancels the scope, stopping the event collector that clears the caches.
	override fun close()
	{
		cancel()
	}
}
