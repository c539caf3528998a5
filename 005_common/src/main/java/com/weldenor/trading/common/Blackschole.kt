/*
 * Prices European options with Black-Scholes formulas that take no dividend, and derives delta,
 * daily theta and implied volatility from them. Every time is a year fraction from yearsBetween,
 * and d1 and d2 feed each price, each Greek and the Newton search in volaCall and volaPut. A leg's
 * P&L is its model price at a future instant and underlying price, minus its purchase price.
 * erwartungswert weights the summed leg P&L by interval probabilities of a normal distribution
 * centred on the spot, using the price grid from strikesInnerhalbXSdMitAbstand.
 */
package com.weldenor.trading.common

import com.weldenor.trading.common.contract.Right
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import org.apache.commons.math3.distribution.NormalDistribution

/**
 * 365 * 24 * 60 = 525600 minutes, with no leap day.
 */
const val JAHR_IN_MINUTEN: Int = 365 * 24 * 60

/**
 * Anzahl Sekunden pro Jahr
 */
const val SECONDS_PER_YEAR: Double = 3.1556951999999996E7

/**
 * Whole seconds only, so sub-second parts are dropped. The result is negative when to lies before
 * from, and d1 and d2 reject that.
 */
fun yearsBetween(from: Instant, to: Instant): Double {
    return (to - from).inWholeSeconds / SECONDS_PER_YEAR
}

@Deprecated("Verwende yearsBetween stattdessen", ReplaceWith("yearsBetween(bezugsDatum, expiry)"))
fun restlaufzeit(bezugsDatum: Instant, expiry: Instant): Double {
    return yearsBetween(bezugsDatum, expiry)
}

/**
 * Builds a new NormalDistribution on each call. The library rejects a standard deviation that is
 * not strictly positive.
 */
fun normalverteilt(x: Double, erwartungswert: Double = 0.0, standardabweichung: Double = 1.0): Double {
    val normalverteilung = NormalDistribution(erwartungswert, standardabweichung)
    return normalverteilung.cumulativeProbability(x)
}

fun normaldichte(x: Double, erwartungswert: Double = 0.0, standardabweichung: Double = 1.0): Double {
    val normalverteilung = NormalDistribution(erwartungswert, standardabweichung)
    return normalverteilung.density(x)
}

/**
 * Chooses the call or put formula; both need Trest >= 0 through d1.
 */
fun delta(underlyingKurs: Double, strike: Double, zins: Double, vola: Double, Trest: Double, optionType: Right): Double {
    return when (optionType) {
        Right.PUT -> deltaPut(underlyingKurs, zins, vola, Trest, strike)
        Right.CALL -> deltaCall(underlyingKurs, zins, vola, Trest, strike)
    }
}

fun theta(underlyingKurs: Double, strike: Double, zins: Double, vola: Double, Trest: Double, optionType: Right): Double {
    return when (optionType) {
        Right.PUT -> thetaPut(underlyingKurs, zins, vola, Trest, strike)
        Right.CALL -> thetaCall(underlyingKurs, zins, vola, Trest, strike)
    }
}

/**
 * At Trest = 0, d1 returns 0, so delta is 0.5 whatever the moneyness.
 */
fun deltaCall(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double =
    normalverteilt(d1(underlyingKurs, zins, vola, Trest, strike))

/**
 * Put delta follows from parity: N(d1) - 1, between -1 and 0.
 */
fun deltaPut(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double =
    deltaCall(underlyingKurs, zins, vola, Trest, strike) - 1

/**
 * Trest must be positive, since term1 divides by sqrt(Trest). The result is theta per calendar
 * day.
 */
fun thetaPut(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double {
    val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
    val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
    val phiD1 = normaldichte(d1)
    val phiNegD2 = normalverteilt(-d2)

    val term1 = -underlyingKurs * phiD1 * vola / (2 * sqrt(Trest))
    val term2 = zins * strike * exp(-zins * Trest) * phiNegD2

    // Umrechnung von Jahr auf Tag
    return (term1 + term2) / 365
}

/**
 * Same as thetaPut, except that the rate term is subtracted and weighted by N(d2).
 */
fun thetaCall(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double {
    val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
    val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
    val phiD1 = normaldichte(d1)
    val phiD2 = normalverteilt(d2)

    val term1 = -underlyingKurs * phiD1 * vola / (2 * sqrt(Trest))
    val term2 = -zins * strike * exp(-zins * Trest) * phiD2

    // Umrechnung von Jahr auf Tag
    return (term1 + term2) / 365
}

/**
 * Example: S=100, K=100, r=0, vola=0.2, T=1 gives d1=0.1, d2=-0.1, and 100*(0.5398-0.4602) ≈ 7.97.
 */
fun preisCall(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double {
    // At expiry this returns the intrinsic value instead of evaluating d1 and d2.
    if (Trest == 0.0) return max(underlyingKurs - strike, 0.0)
    val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
    val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
    return underlyingKurs * normalverteilt(d1) -
            strike * exp(-zins * Trest) * normalverteilt(d2)
}

/**
 * With the inputs from the preisCall example this also gives about 7.97, since put-call parity
 * holds at r=0.
 */
fun preisPut(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double {
    if (Trest == 0.0) return max(strike - underlyingKurs, 0.0)
    val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
    val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
    return -underlyingKurs * normalverteilt(-d1) +
            strike * exp(-zins * Trest) * normalverteilt(-d2)
}

/**
 * Newton-Raphson search for the volatility that reproduces optionKurs. It starts at 0.5 and steps
 * by price error divided by vega, S*φ(d1)*sqrt(T).
 */
fun volaCall(underlyingKurs: Double, strike: Double, zins: Double, optionKurs: Double, Trest: Double): Double {
    require(Trest >= 0.0) { "Restlaufzeit darf nicht negativ sein." }
    require(underlyingKurs > 0) { "Preis des Underlyings muss positiv sein." }
    require(strike > 0) { "Strike muss positiv sein." }
    require(optionKurs >= 0) { "Optionspreis kann nicht negativ sein." }

    val genauigkeit = 0.0000001
    val iterations = 100
    var vola = 0.5
    // Here delta holds the pricing error, not the option delta.
    var delta = 1.0
    var i = 0

    // The loop tests the error of the previous volatility, so the returned value is one Newton
    // step past the one that met the tolerance.
    while (abs(delta) > genauigkeit) {
        i++
        val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
        val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
        delta = (underlyingKurs * normalverteilt(d1) -
                strike * exp(-zins * Trest) * normalverteilt(d2)) - optionKurs
        val vega = (underlyingKurs * normaldichte(d1) * sqrt(Trest))
        vola -= (delta / vega)

        // After 100 steps it prints a warning and returns the current estimate instead of
        // throwing.
        if (i == iterations) {
            println("Warnung: Iterationslimit erreicht. Ergebnis k\u00f6nnte ungenau sein.")
            break
        }
    }

    return vola
}

/**
 * Mirrors volaCall but matches the put price; put and call share the same vega.
 */
fun volaPut(underlyingKurs: Double, strike: Double, zins: Double, optionKurs: Double, Trest: Double): Double {
    require(Trest >= 0.0) { "Restlaufzeit darf nicht negativ sein." }
    require(underlyingKurs > 0) { "Preis des Underlyings muss positiv sein." }
    require(strike > 0) { "Strike muss positiv sein." }
    require(optionKurs >= 0) { "Optionspreis kann nicht negativ sein." }

    val genauigkeit = 0.0000001
    val iterations = 100
    var vola = 0.5
    var delta = 1.0
    var i = 0

    while (abs(delta) > genauigkeit) {
        i++
        val d1 = d1(underlyingKurs, zins, vola, Trest, strike)
        val d2 = d2(underlyingKurs, zins, vola, Trest, strike)
        delta =
            (-underlyingKurs * normalverteilt(-d1) + strike * exp(-zins * Trest) * normalverteilt(-d2)) - optionKurs
        val vega = (underlyingKurs * normaldichte(d1) * sqrt(Trest))
        vola -= (delta / vega)

        if (i == iterations) {
            println("Warnung: Iterationslimit erreicht. Ergebnis k\u00f6nnte ungenau sein.")
            break
        }
    }

    return vola
}

fun vola(
    underlyingKurs: Double, strike: Double, zins: Double, optionKurs: Double, Trest: Double, optionType: Right
): Double {
    return when (optionType) {
        Right.PUT -> volaPut(underlyingKurs, strike, zins, optionKurs, Trest)
        Right.CALL -> volaCall(underlyingKurs, strike, zins, optionKurs, Trest)
    }
}

/**
 * Standardabweichung des Underlyings als konstante Zahl [gleiche Einheit wie SpotPreis]
 */
fun standardabweichung(underlyingKurs: Double, vola: Double, Trest: Double): Double {
    // Equals S*vola*sqrt(T); for example 100*0.2*sqrt(0.25) = 10. At T=0, 1/T is infinite and the
    // result is 0.
    return underlyingKurs * vola / sqrt(1 / Trest)
}

/**
 * Throws IllegalArgumentException for negative Trest. At Trest = 0 it returns 0 instead of
 * dividing by zero.
 */
fun d1(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double {
    require(Trest >= 0.0)
    if (Trest == 0.0) return 0.0
    val sqrtTrest = vola * sqrt(Trest)
    return (ln(underlyingKurs / strike) + (zins + vola.pow(2) / 2) * Trest) / sqrtTrest
}

/**
 * Equals d1 minus vola*sqrt(Trest), with the same guards as d1.
 */
fun d2(underlyingKurs: Double, zins: Double, vola: Double, Trest: Double, strike: Double): Double {
    require(Trest >= 0.0)
    if (Trest == 0.0) return 0.0
    val sqrtTrest = vola * sqrt(Trest)
    val d2 = (ln(underlyingKurs / strike) + (zins - vola.pow(2) / 2) * Trest) / sqrtTrest
    return d2
}

/**
 * underlyingKurs: Preis des Underlyings in der Zukunft
 */
fun pNLEinesLegsBeiZukuenftigemKurs(
    underlyingKurs: Double, /* zukuenftiger Kurs des Underlyings */
    zins: Double,
    bezugsZeitpunkt: Instant, /* An diesem Punkt in der Zukunft soll das P&L betrachtet werden */
    leg: OptionLeg
): Double {

    // A reference instant after expiry gives a negative Trest, and d1 then throws.
    val Trest = yearsBetween(bezugsZeitpunkt, leg.expiry)
    //todo fundamentaler Unterschied zwischen Bewertung an Expiry und vor Expiry
    val preis = when (leg.typ) {
        Right.PUT -> preisPut(
            underlyingKurs = underlyingKurs, zins = zins, vola = leg.vola, Trest = Trest, strike = leg.strike
        )

        Right.CALL -> preisCall(
            underlyingKurs = underlyingKurs, zins = zins, vola = leg.vola, Trest = Trest, strike = leg.strike
        )
    }
    // Example: price 7.97, kaufkurs 5, multiplier 100, anzahl 2 gives 594. The sign of anzahl
    // carries straight into the result.
    return (preis - leg.kaufkurs) * leg.multiplier * leg.anzahl
}


/**
 * Adds up the legs' P&L at one price and prints one line per leg; an empty collection gives 0.0.
 */
fun pNLDerLegsBeiZukuenftigemKurs(
    aktuellerKursDesUnderlyings: Double, /* zukuenftiger Kurs des Underlyings */
    zins: Double,
    bezugsZeitpunkt: Instant, /* An diesem Punkt in der Zukunft soll das P&L betrachtet werden */
    legs: Collection<OptionLeg>
) = legs.asSequence().map { leg ->
    pNLEinesLegsBeiZukuenftigemKurs(
        underlyingKurs = aktuellerKursDesUnderlyings, zins = zins, bezugsZeitpunkt = bezugsZeitpunkt, leg = leg
    ).also {
        println(
            "Leg: ${leg.anzahl} ${leg.typ.name} ${leg.expiry}, ${leg.strike}, Vola ${leg.vola} : bei $aktuellerKursDesUnderlyings am $bezugsZeitpunkt = $it"
        )
    }
}.sum()

/**
 * The spread uses the shared sigma, not each leg's vola. maxOf throws on an empty legs collection.
 */
fun erwartungswert(
    S: Double,
    r: Double,
    sigma: Double,
    bezugsZeitpunkt: Instant,
    legs: Collection<OptionLeg>,
    breiteInSD: Double,
    anzahlStuetzstellen: Int
): Double {
    // Standardabweichung mit dem Legs mit dem größten Szenario
    val maxSd = legs.maxOf { leg ->
        standardabweichung(S, sigma, yearsBetween(bezugsZeitpunkt, leg.expiry))
    }
    // Must match the step in strikesInnerhalbXSdMitAbstand, so that each node's interval is
    // exactly the cell around it.
    val step = 2 * breiteInSD * maxSd / anzahlStuetzstellen
    // Example: S=100, maxSd=10, breiteInSD=2, 4 nodes gives step 10 and nodes 85, 95, 105 and 115.
    // The node at 95 gets Φ(0)-Φ(-1) ≈ 0.341. Probability mass outside the grid is left out.
    return strikesInnerhalbXSdMitAbstand(
        S, maxSd, breiteInSD, anzahlStuetzstellen
    ).map { x ->
        val p = normalverteilt(x + 0.5 * step, S, maxSd) -
                normalverteilt(x - 0.5 * step, S, maxSd)
        val pNL = pNLDerLegsBeiZukuenftigemKurs(
            aktuellerKursDesUnderlyings = x, zins = r, bezugsZeitpunkt = bezugsZeitpunkt, legs = legs
        )
        p * pNL
    }.sum()
}

/**
 * Stützstellen in der Mitte gleich breiter Intervalle zwischen max(S - SD * breiteInSD, 0) und S + SD * breiteInSD.
 */
fun strikesInnerhalbXSdMitAbstand(
    S: Double, SD: Double, breiteInSD: Double, anzahlStuetzstellen: Int
): Sequence<Double> {
    // A negative lower bound is clipped to 0. Example: S=10, SD=10, width 2, 4 nodes gives step 10
    // and only 5, 15 and 25.
    val min = max(S - (SD * breiteInSD), 0.0)
    val max = S + (SD * breiteInSD)
    val step = 2 * breiteInSD * SD / anzahlStuetzstellen
    // The first node is emitted without checking it against max.
    return generateSequence(min + 0.5 * step) {
        (it + step).takeIf { it <= max }
    }
}

/**
 * Splits the range into anzahl steps of whole minutes and gives one remainder minute to each of
 * the earliest steps. Example: 10 minutes with anzahl 3 yields offsets 0, 4, 7 and 10. An anzahl
 * of 0 throws on the Long division.
 */
fun gleicherAbstand(
    min: Instant, max: Instant, anzahl: Int
): Sequence<Instant> {
    val zeitraum = max - min
    val minutes = zeitraum.inWholeMinutes
    val minutesPerPeriod = minutes / anzahl
    // The lambda counts this down and the counter lives outside the sequence, so a second pass
    // over the same sequence gets no remainder minutes.
    var minutesRestPerPeriod = minutes % anzahl

    return generateSequence(min) { instant ->
        (instant + minutesPerPeriod.minutes + (max(min(minutesRestPerPeriod--, 1L), 0L).minutes)) // addieriere die Reste, bis sie alle sind
            .takeIf { it <= max }
    }
}

/**
 * Maps each point to the cumulative probability, not the density. Duplicate points collapse into
 * one key.
 */
fun diskretisierteNormalverteilung(
    x: List<Double>, erwartungswert: Double, standardabweichung: Double
): Map<Double, Double> {
    return x.associateWith { dx ->
        normalverteilt(dx, erwartungswert, standardabweichung)
    }
}
