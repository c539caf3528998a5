/*
 * Models a combination of contract legs as a Contract, with a bracketed symbol built from each
 * leg's signed quantity and contract symbol, and a parser that turns such a symbol back into a
 * Combo. Every constructor path, including fromSymbol, passes through the init checks.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.IMPOSSIBLE

/**
 * Eine Kombination von Kontrakten
 *
 */
data class Combo(
    val legs: List<Leg>
) : Contract() {

    init {
        require(legs.isNotEmpty()) { "A combo must have at least one leg" }
        // Because zero quantities are rejected here, the symbol builder below only has to handle
        // the two signs.
        require(legs.none { it.quantity == 0 }) { "A combo leg must have a quantity != 0" }
    }

    /**
     * Symbol der Form `[+2 X, -4 Y]`, gebildet aus den Symbolen der Legs.
     */
    override val symbol: String = legs.joinToString(", ", "[", "]") {
        buildString {
            val quantity = it.quantity 
            // Negative quantities already print their own minus sign, so only positives need an
            // explicit plus, e.g. legs (2, X) and (-4, Y) give [+2 X, -4 Y].
            if (quantity > 0) append("+")
            append("$quantity ${it.contract.symbol}")
        }
    }

    constructor(vararg legs: Leg) : this(legs.toList())

    constructor(vararg legs: Pair<Int, Contract>) : this(legs.map { Leg(it.first, it.second) })

    /**
     * Only the first leg is inspected, and the init block guarantees it exists.
     */
    val underlying: Underlying get() {
        return when(val x = legs.first().contract) {
            is Option      -> x.underlying
            is Combo       -> IMPOSSIBLE("Combos dürfen keine Combos enthalten")
            is Cfd         -> IMPOSSIBLE("CFDs dürfen nicht in Combos enthalten sein")
            is Future      -> x
            is Index       -> x
            is Stock       -> x
        }
    }

    override fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT {
        return visitor.visit(this)
    }

    companion object {
        /**
         * Muster für ein einzelnes Leg, z.B. `+2 EOEN2024081674000C`.
         */
        private val legPattern = Regex("""^([+-]\d+)\s+(\S.*)$""")

        /**
         * Parst ein Symbol der Form `[-4 EOEN2024081672000P, +2 EOEN2024081674000C]`.
         */
        fun fromSymbol(symbol: String): Combo {
            val trimmedSymbol = symbol.trim()

            if (trimmedSymbol.startsWith('[') && trimmedSymbol.endsWith(']')) {
                val cleanedLegs = trimmedSymbol
                    .substring(1, trimmedSymbol.length - 1)
                    .trim()

                if (cleanedLegs.isEmpty()) {
                    throw IllegalStateException("Leeres Combo-Symbol: $symbol")
                }

                val legs = cleanedLegs
                    .split(',')
                    .mapIndexed { index, leg ->
                        val trimmedLeg = leg.trim()
                        // The sign is mandatory, so a leg written as 2 X fails to match and
                        // throws.
                        val matchResult = legPattern.matchEntire(trimmedLeg)
                            ?: throw IllegalStateException(
                                "Ungültiges Combo-Leg #${index + 1}: '$trimmedLeg' in $symbol"
                            )

                        // The captured group keeps its sign, and toInt accepts +2 as 2.
                        val quantity = matchResult.groupValues[1].toInt()
                        val legSymbol = matchResult.groupValues[2].trim()
                        Leg(quantity, Contract.fromSymbol(legSymbol))
                    }

                // The Combo constructor revalidates the parsed legs, so a leg such as +0 X still
                // fails here.
                return Combo(legs)
            }

            throw IllegalStateException(
                "Ungültiges Combo-Symbol: $symbol (muss mit [ beginnen und ] enden)"
            )
        }
    }

}
