package com.weldenor.trading.common

import com.weldenor.trading.common.contract.Right
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Minutes in a 365-day year, 60 * 24 * 365 = 525600.
 */
const val JAHR_IN_MINUTEN = 60 * 24 * 365
/**
 * Seconds in a year of 365.2425 days, 365.2425 * 86400 = 31556952, so leap years are averaged in.
 */
const val SECONDS_PER_YEAR = 3.1556951999999996E7

/**
 * Berechnet die Zeitspanne zwischen zwei Zeitpunkten in Jahren.
 *
 * @param from Startzeitpunkt
 * @param to Endzeitpunkt
 * @return Zeitspanne in Jahren als Double
 *
 * Diese Funktion nutzt die Differenz in Sekunden geteilt durch die Anzahl Sekunden pro Jahr,
 * um eine präzise Umrechnung in Jahre zu ermöglichen.
 */
fun yearsBetween(from: Instant, to: Instant): Double =
	(to - from).inWholeSeconds.toDouble() / SECONDS_PER_YEAR

@Deprecated(
	"Verwende yearsBetween stattdessen",
	ReplaceWith("yearsBetween(bezugsDatum, expiry)")
)
fun restlaufzeit(bezugsDatum: Instant, expiry: Instant): Double =
	yearsBetween(bezugsDatum, expiry)

fun delta(
	underlyingKurs: Double,
	strike: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	optionType: Right
): Double = when (optionType) {
	Right.PUT -> deltaPut(underlyingKurs, zins, vola, Trest, strike)
	Right.CALL -> deltaCall(underlyingKurs, zins, vola, Trest, strike)
}

fun theta(
	underlyingKurs: Double,
	strike: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	optionType: Right
): Double = when (optionType) {
	Right.PUT -> thetaPut(underlyingKurs, zins, vola, Trest, strike)
	Right.CALL -> thetaCall(underlyingKurs, zins, vola, Trest, strike)
}


fun deltaCall(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double =
	normalverteilt(d1(underlyingKurs, zins, vola, Trest, strike))


fun deltaPut(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double = deltaCall(underlyingKurs, zins, vola, Trest, strike) - 1

fun thetaPut(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double {
	val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
	val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
	val phiD1 = normaldichte(d1)             // φ(d1)
	val PhiNegD2 =
		normalverteilt(-d2)  // Φ(-d2)

	val term1 = -underlyingKurs * phiD1 * vola / (2 * sqrt(Trest))
	val term2 = zins * strike * exp(-zins * Trest) * PhiNegD2
	// Black-Scholes theta is per year. Dividing by 365 gives the change per calendar day.
	return (term1 + term2) / 365 // Konvertierung in Tage
}

fun thetaCall(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double {
	val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
	val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
	val phiD1 =
		normaldichte(d1)        // Normale Dichte
	val PhiD2 =
		normalverteilt(d2)       // CDF von d2

	val term1 = -underlyingKurs * phiD1 * vola / (2 * sqrt(Trest))
	val term2 = -zins * strike * exp(-zins * Trest) * PhiD2
	// This is the same yearly-to-daily conversion as for the put. Only the sign and the Φ argument
	// of the rate term differ.
	return (term1 + term2) / 365 // Konvertierung in Tage
}

fun preisCall(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double {
	val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
	val d2 = d2(underlyingKurs, zins, vola, Trest, strike)

	return underlyingKurs * normalverteilt(d1) - strike * exp(-zins * Trest) * normalverteilt(d2)
}

fun preisPut(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double {
	val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
	val d2 = d2(underlyingKurs, zins, vola, Trest, strike)

	return -underlyingKurs * normalverteilt(-d1) + strike * exp(-zins * Trest) * normalverteilt(-d2)
}


fun volaCall(
	underlyingKurs: Double,
	strike: Double,
	zins: Double,
	optionKurs: Double,
	Trest: Double
): Double {
// Überprüfen, ob die Eingabewerte positiv sein müssen
	require(Trest >= 0) { "Restlaufzeit darf nicht negativ sein." }
	require(underlyingKurs > 0) { "Preis des Underlyings muss positiv sein." }
	require(strike > 0) { "Strike muss positiv sein." }
	require(optionKurs >= 0) { "Optionspreis kann nicht negativ sein." }

	// Funktion zur Berechnung des Optionspreises mit gegebener Volatilität
	fun optionPreis(sigma: Double): Double {
		val d1 = d1(underlyingKurs, zins, sigma, Trest, strike)
		val d2 = d2(underlyingKurs, zins, sigma, Trest, strike)
		return (underlyingKurs * normalverteilt(d1) - strike * exp(-zins * Trest) * normalverteilt(
			d2
		))
	}

	// Funktion zur Berechnung der Vega (Ableitung des Optionspreises nach Volatilität)
	fun vega(sigma: Double): Double {
		val d1 = d1(underlyingKurs, zins, sigma, Trest, strike)
		return underlyingKurs * normaldichte(d1) * sqrt(Trest)
	}

	// Newton-Raphson-Iteration zur Berechnung der Volatilität
	var sigma = 0.5 // Startwert
	val tolerance = 1e-7 // Genauigkeit der Berechnung
	val maxIterations = 100 // Maximale Anzahl von Iterationen
	var iteration = 0
	var error: Double

	// Newton-Raphson on the price error, starting at sigma 0.5. The update still runs in the pass
	// whose error meets the tolerance. The returned sigma is therefore one step past the last
	// checked price.
	do {
		iteration++
		val price = optionPreis(sigma)
		error = price - optionKurs
		val vegaValue = vega(sigma)

		// Aktualisiere Volatilität
		sigma -= error / vegaValue

		// Abbruchkriterium, wenn die Anzahl der Iterationen das Maximum erreicht hat
		if (iteration == maxIterations) {
			println("Warnung: Iterationslimit erreicht. Ergebnis könnte ungenau sein.")
			break
		}
	} while (abs(error) > tolerance)

	return sigma
}

fun volaPut(
	underlyingKurs: Double,
	strike: Double,
	zins: Double,
	optionKurs: Double,
	Trest: Double
): Double {
// Überprüfen, ob die Eingabewerte positiv sein müssen
	require(Trest >= 0) { "Restlaufzeit darf nicht negativ sein." }
	require(underlyingKurs > 0) { "Preis des Underlyings muss positiv sein." }
	require(strike > 0) { "Strike muss positiv sein." }
	require(optionKurs >= 0) { "Optionspreis kann nicht negativ sein." }

	// Funktion zur Berechnung des Optionspreises mit gegebener Volatilität
	fun optionPreis(sigma: Double): Double {
		val d1 = d1(underlyingKurs, zins, sigma, Trest, strike)
		val d2 = d2(underlyingKurs, zins, sigma, Trest, strike)
		return (-underlyingKurs * normalverteilt(-d1) + strike * exp(-zins * Trest) * normalverteilt(
			-d2
		))
	}

	// Funktion zur Berechnung der Vega (Ableitung des Optionspreises nach Volatilität)
	fun vega(sigma: Double): Double {
		val d1 = d1(underlyingKurs, zins, sigma, Trest, strike)
		return underlyingKurs * normaldichte(d1) * sqrt(Trest)
	}

	// Newton-Raphson-Iteration zur Berechnung der Volatilität
	var sigma = 0.5 // Startwert
	val tolerance = 1e-7 // Genauigkeit der Berechnung
	val maxIterations = 100 // Maximale Anzahl von Iterationen
	var iteration = 0
	var error: Double

	// This is the same Newton-Raphson scheme as for calls. Vega is identical for puts and calls,
	// so only the pricing function differs.
	do {
		iteration++
		val price = optionPreis(sigma)
		error = price - optionKurs
		val vegaValue = vega(sigma)

		// Aktualisiere Volatilität
		sigma -= error / vegaValue

		// Abbruchkriterium, wenn die Anzahl der Iterationen das Maximum erreicht hat
		if (iteration == maxIterations) {
			println("Warnung: Iterationslimit erreicht. Ergebnis könnte ungenau sein.")
			break
		}
	} while (abs(error) > tolerance)

	return sigma
}

fun vola(
	underlyingKurs: Double,
	strike: Double,
	zins: Double,
	optionKurs: Double,
	Trest: Double,
	optionType: Right
) = when (optionType) {
	Right.PUT -> volaPut(underlyingKurs, strike, zins, optionKurs, Trest)
	Right.CALL -> volaCall(underlyingKurs, strike, zins, optionKurs, Trest)
}

fun standardabweichung(underlyingKurs: Double, vola: Double, Trest: Double): Double =
	underlyingKurs * vola / sqrt(1.0 / Trest)

// die folgenden beiden werden caclutliert weil man sie in der Volatilitätsberechnung braucht.
fun d1(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double {
	require(Trest >= 0.0)
	// At expiry this returns an infinite value by moneyness rather than dividing by zero. Callers
	// then see Φ = 1 or 0, so prices reduce to intrinsic value and deltas to 1 or 0.
	if (Trest == 0.0) return if (underlyingKurs > strike) Double.POSITIVE_INFINITY else Double.NEGATIVE_INFINITY
	val sqrtTrest = vola * sqrt(Trest)

	val d1 =
		(ln(underlyingKurs / strike) + (zins + vola.pow(2) / 2) * Trest) / sqrtTrest
	return d1
}

fun d2(
	underlyingKurs: Double,
	zins: Double,
	vola: Double,
	Trest: Double,
	strike: Double
): Double {
	require(Trest >= 0.0)
	// This matches d1: at expiry d2 is also infinite by moneyness.
	if (Trest == 0.0) return if (underlyingKurs > strike) Double.POSITIVE_INFINITY else Double.NEGATIVE_INFINITY
	val sqrtTrest = vola * sqrt(Trest)

	return (ln(underlyingKurs / strike) + (zins - vola.pow(2) / 2) * Trest) / sqrtTrest
}

fun pNLEinesLegsBeiZukuenftigemKurs(
	underlyingKurs: Double,
	zins: Double,
	bezugsZeitpunkt: Instant,
	leg: OptionLeg
): Double {
	val Trest = yearsBetween(bezugsZeitpunkt, leg.expiry)
	val preis = when (leg.typ) {
		Right.PUT -> preisPut(underlyingKurs, zins, leg.vola, Trest, leg.strike)
		Right.CALL -> preisCall(underlyingKurs, zins, leg.vola, Trest, leg.strike)
	}

	// Profit per leg is the model price minus the buy price, scaled by the contract multiplier and
	// the number of contracts.
	return (preis - leg.kaufkurs) * leg.multiplier * leg.anzahl
}

fun pNLDerLegsBeiZukuenftigemKurs(
	aktuellerKursDesUnderlyings: Double,
	zins: Double,
	bezugsZeitpunkt: Instant,
	legs: Collection<OptionLeg>
) = legs.asSequence().map { leg ->
	val pnl = pNLEinesLegsBeiZukuenftigemKurs(
		aktuellerKursDesUnderlyings,
		zins,
		bezugsZeitpunkt, leg
	)
	println("Leg: ${leg.anzahl} ${leg.typ.name} ${leg.expiry}, ${leg.strike}, Vola ${leg.vola} : bei $aktuellerKursDesUnderlyings am $bezugsZeitpunkt = $pnl")
	pnl
}.sum()

fun erwartungswert(
	S: Double,
	r: Double,
	sigma: Double,
	bezugsZeitpunkt: Instant,
	legs: Collection<OptionLeg>,
	breiteInSD: Double,
	anzahlStuetzstellen: Int
): Double {
	// The widest spread over all legs, taken from the longest-dated leg, sets the grid for every
	// leg.
	val sd = legs.maxOf { standardabweichung(S, sigma, yearsBetween(bezugsZeitpunkt, it.expiry)) }
	val step = 2.0 * breiteInSD * sd / anzahlStuetzstellen
	return strikesInnerhalbXSdMitAbstand(S, sd, breiteInSD, anzahlStuetzstellen).map { k ->
		val p = normalverteilt(k + 0.5 * step, S, sd) - normalverteilt(k - 0.5 * step, S, sd)
		val pNL = pNLDerLegsBeiZukuenftigemKurs(k, r, bezugsZeitpunkt, legs)
		p * pNL
	}.sum()
}

fun strikesInnerhalbXSdMitAbstand(
	S: Double,
	SD: Double,
	breiteInSD: Double,
	anzahlStuetzstellen: Int
): Sequence<Double> {
	// The lower bound is clamped at 0 so that no price below zero is sampled. The step still uses
	// the full unclamped width.
	val min = max(S - SD * breiteInSD, 0.0)
	val max = S + SD * breiteInSD
	val step = 2 * breiteInSD * SD / anzahlStuetzstellen
	// Points sit in the middle of their bins and stop once they would pass max. For example, S =
	// 100, SD = 10, breiteInSD = 2 and 4 points give min 80, max 120 and step 10. The points are
	// then 85, 95, 105 and 115.
	return generateSequence(min + 0.5 * step) { it: Double -> (it + step).takeIf { it <= max } }
}

fun gleicherAbstand(min: Instant, max: Instant, anzahl: Int): Sequence<Instant> {
	val zeitraum = max - min
	val zeitraumInMinuten = zeitraum.inWholeMinutes
	val minutenProStrike: Long = zeitraumInMinuten / anzahl
	// This counter belongs to the returned sequence. The spacing described above therefore holds
	// only on the sequence's first iteration.
	var übrigeMinuten = zeitraumInMinuten % anzahl
	return generateSequence(min) { last ->
		(last + minutenProStrike.minutes + maxOf(minOf(übrigeMinuten--, 1L), 0L).minutes).takeIf { it <= max }
	}
}

fun diskretisierteNormalverteilung(
	x: List<Double>,
	erwartungswert: Double,
	standardabweichung: Double
): Map<Double, Double> =
	x.associateWith { normalverteilt(it, erwartungswert, standardabweichung) }
