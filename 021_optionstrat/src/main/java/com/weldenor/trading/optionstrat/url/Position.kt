package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Leg

/**
 * Wandelt optionstrat-Legs in die interne Positions-Form (`List<Leg>`) — reine Strukturtranslation,
 * ohne Bewertung.
 *
 * Ein [OsOptionLeg] wird zu einem [Leg] mit seiner Groesse als Ganzzahl und seiner Option. Ein
 * [OsUnresolvedFutureOptionLeg] haelt nur Monat/Jahr + Ausuebungspreis und wirft hier, ebenso ein
 * [OsUnderlyingLeg].
 */
public fun List<OsLeg>.toOptionPosition(): List<Leg> = map { leg ->
    when (leg) {
        is OsOptionLeg -> Leg(leg.size.toInt(), leg.option as Contract)
        is OsUnresolvedFutureOptionLeg -> throw IllegalArgumentException(
            "Unaufgelöstes Future-Leg muss vor der Umwandlung zu einer konkreten Option aufgelöst " +
                "werden — die URL nennt nur ${leg.month}/${leg.year} ohne Verfallstag: $leg",
        )
        is OsUnderlyingLeg -> throw IllegalArgumentException("Nur Options-Legs unterstützt, gefunden: $leg")
    }
}
