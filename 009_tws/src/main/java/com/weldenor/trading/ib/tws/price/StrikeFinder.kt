package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.ib.tws.api.type.TickType
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * Findet den "richtigen" Strike eines Optionschains anhand einer Laufzeitprüfung.
 *
 * @property cfg Laufzeitprüfung, die geprüft wird.
 * @property maxTwsAbos Anzahl der maximal für die Suche zur Verfügung stehenden Abos. Standard
 * ist [MIN_REQUIRED_ABOS], weniger sind nicht erlaubt.
 *
 */
@Deprecated(
    "Altwelt (TWS-gebunden) — gridTrack aus common-trading (observe) bzw. in LoT trackOptionByQuote benutzen: " +
            "Objective.Target(ziel, AT_LEAST) auf dem Bid (Short) bzw. AT_MOST auf dem Ask (Long)"
)
class StrikeFinder(
    val aboFlow: IRememberMarketDataFlow,
    options: List<Option>,
    private val cfg: IConfiguration,
    private val maxTwsAbos: Int = MIN_REQUIRED_ABOS
) : Flow<PricedOption> {

    internal val optionchain = OptionChain(options)

    init {
        // The search needs at least MIN_REQUIRED_ABOS subscriptions; any lower value is rejected
        // at construction.
        require(maxTwsAbos >= MIN_REQUIRED_ABOS) {
            "Der Algorithmus benötigt mindestens ${MIN_REQUIRED_ABOS} TWS-Subscription - " +
                    "es sind aber nur $maxTwsAbos"
        }
    }

    /**
     * Assumes that aboFlow only ever holds Option contracts; any other contract would surface as a
     * ClassCastException when an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    private val optionAbos: List<Option>
        get() = aboFlow.abos as List<Option>
    /**
     * Counts all abos of aboFlow, including ones not added by this finder.
     */
    private val availableAbos: Int
        get() = maxTwsAbos - aboFlow.abos.size

    enum class StrikeComparison {
        STRIKE_TOO_LOW,
        STRIKE_TOO_HIGH,
        NO_ANSWER
    }

    interface IConfiguration {
        fun evaluate(tickData: IMarketDataFlow.TickData): StrikeComparison
        fun selectSolution(strikeBelow: PricedOption, strikeAbove: PricedOption): PricedOption
    }

    /**
     * Sucht den höchsten Call-Strike für einen bestimmten Limitpreis in einem Option-Chain,
     * bei dem der Bid noch über bzw. gleich diesem Limit liegt.
     *
     * @property priceLimit Limitpreis
     */
    class HighestCallStrike(val priceLimit: XBigNum) : IConfiguration {
        /**
         * For calls, a bid at or above the limit means a higher strike may still qualify, and an
         * ask at or below the limit means a lower one may. Ticks without a price, or of other tick
         * types, give no answer.
         */
        override fun evaluate(tickData: IMarketDataFlow.TickData) = when {
            tickData.price == null -> StrikeComparison.NO_ANSWER
            tickData.tickType == TickType.BID && (tickData.price!! >= priceLimit) ->
                StrikeComparison.STRIKE_TOO_LOW
            tickData.tickType == TickType.ASK && (tickData.price!! <= priceLimit) ->
                StrikeComparison.STRIKE_TOO_HIGH
            else -> StrikeComparison.NO_ANSWER
        }

        /**
         * Wählt den unteren der beiden Strikes aus.
         */
        override fun selectSolution(strikeBelow: PricedOption, strikeAbove: PricedOption) = strikeBelow
    }

    /**
     * Sucht den niedrigsten Call-Strike für einen bestimmten Limitpreis in einem Option-Chain,
     * bei dem der Ask noch unter bzw. gleich diesem Limit liegt.
     *
     * @property priceLimit Limitpreis
     */
    class LowestCallStrike(val priceLimit: XBigNum) : IConfiguration {
        override fun evaluate(tickData: IMarketDataFlow.TickData) = when {
            tickData.price == null -> StrikeComparison.NO_ANSWER
            tickData.tickType == TickType.BID && (tickData.price!! >= priceLimit) ->
                StrikeComparison.STRIKE_TOO_LOW
            tickData.tickType == TickType.ASK && (tickData.price!! <= priceLimit) ->
                StrikeComparison.STRIKE_TOO_HIGH
            else -> StrikeComparison.NO_ANSWER
        }

        /**
         * Wählt den oberen der beiden Strikes aus.
         */
        override fun selectSolution(strikeBelow: PricedOption, strikeAbove: PricedOption) = strikeAbove
    }

    /**
     * Sucht den höchsten Put-Strike für einen bestimmten Limitpreis in einem Option-Chain,
     * bei dem der Ask noch unter bzw. gleich diesem Limit liegt.
     *
     * @property priceLimit Limitpreis
     */
    class HighestPutStrike(val priceLimit: XBigNum) : IConfiguration {
        /**
         * For puts the direction is reversed, because put prices rise with the strike.
         */
        override fun evaluate(tickData: IMarketDataFlow.TickData) = when {
            tickData.price == null -> StrikeComparison.NO_ANSWER
            tickData.tickType == TickType.BID && (tickData.price!! >= priceLimit) ->
                StrikeComparison.STRIKE_TOO_HIGH
            tickData.tickType == TickType.ASK && (tickData.price!! <= priceLimit) ->
                StrikeComparison.STRIKE_TOO_LOW
            else -> StrikeComparison.NO_ANSWER
        }

        /**
         * Wählt den unteren der beiden Strikes aus.
         */
        override fun selectSolution(strikeBelow: PricedOption, strikeAbove: PricedOption) = strikeBelow
    }

    /**
     * Sucht den niedrigsten Put-Strike für einen bestimmten Limitpreis in einem Option-Chain,
     * bei dem der Bid noch über bzw. gleich diesem Limit liegt.
     *
     * @property priceLimit Limitpreis
     */
    class LowestPutStrike(val priceLimit: XBigNum) : IConfiguration {
        override fun evaluate(tickData: IMarketDataFlow.TickData) = when {
            tickData.price == null -> StrikeComparison.NO_ANSWER
            tickData.tickType == TickType.BID && (tickData.price!! >= priceLimit) ->
                StrikeComparison.STRIKE_TOO_HIGH
            tickData.tickType == TickType.ASK && (tickData.price!! <= priceLimit) ->
                StrikeComparison.STRIKE_TOO_LOW
            else -> StrikeComparison.NO_ANSWER
        }

        /**
         * Wählt den oberen der beiden Strikes aus.
         */
        override fun selectSolution(strikeBelow: PricedOption, strikeAbove: PricedOption) = strikeAbove
    }

    internal val optionAboveUpperBound: Option?
        get() = above?.let { optionchain.getAbove(it) }
    internal val optionBelowLowerBound: Option?
        get() = below?.let { optionchain.getBelow(it) }

    internal var below: Option? = null
    internal var above: Option? = null

    private lateinit var collector: FlowCollector<PricedOption>

    /**
     * Aktualisiert Grenzen und Abos und emittiert die Option, sobald die Suche abgeschlossen ist.
     */
    private suspend fun onTickUpdate(tickData: IMarketDataFlow.TickData) {
        // Bounds, subscriptions and the result are updated under one lock, so concurrent ticks see
        // consistent below/above values. emit suspends and therefore has to run after the
        // synchronized block.
        val findResultOrNull = synchronized(this) {
            logger.debug { "onTickUpdate: ${tickData.price} ${tickData.tickType.name} ${tickData.contract}" }
            updateStrikeBounds(tickData)
            updateSubscriptions()
            logger.debug {
                "${below?.strike} / ${above?.strike} abos = " +
                        "${optionAbos.map { it.strike }.sorted().joinToString()} "
            }
            findTargetOption()
        }

        // A result is emitted on every tick for which the search yields an answer, not only once.
        findResultOrNull?.let { collector.emit(it) }
    }

    private fun findTargetOption(): PricedOption? {
        val below = this.below
        val above = this.above
        if (below == null || above == null) {
            return null
        }

        val belowBid = aboFlow.getPrice(below, TickType.BID)
        val belowAsk = aboFlow.getPrice(below, TickType.ASK)
        val aboveBid = aboFlow.getPrice(above, TickType.BID)
        val aboveAsk = aboFlow.getPrice(above, TickType.ASK)
        // Both bounds need a bid and an ask before any result is possible, because selectSolution
        // and the interpolation use both sides.
        if (belowBid == null || belowAsk == null || aboveBid == null || aboveAsk == null) {
            return null
        }
        val abovePriced = PricedOption(above, aboveBid.price, aboveAsk.price)
        val belowPriced = PricedOption(below, belowBid.price, belowAsk.price)

        // Benachbarte Grenzen: die Lösung ergibt sich direkt aus der Konfiguration
        if (optionchain.areNeighbors(above, below)) {
            return cfg.selectSolution(belowPriced, abovePriced)
        }

        // Nur wenn alle Optionen zwischen den Grenzen abonniert sind und weder Bid noch Ask
        // eine Antwort liefern, wird zwischen den Grenzen interpoliert.
        return optionchain.options.filter { o ->
            o.strike > below.strike && o.strike < above.strike
        }.takeIf { options ->
            options.all { option ->
                when {
                    // A strike between the bounds that is not subscribed blocks interpolation. The
                    // search then waits until updateSubscriptions has covered it.
                    !aboFlow.abos.contains(option) -> false
                    else -> {
                        val bidTickData = aboFlow.getPrice(option, TickType.BID)
                        val askTickData = aboFlow.getPrice(option, TickType.ASK)
                        bidTickData != null && askTickData != null &&
                                cfg.evaluate(bidTickData) == StrikeComparison.NO_ANSWER &&
                                cfg.evaluate(askTickData) == StrikeComparison.NO_ANSWER
                    }
                }
            }
        }?.let {
            return calculateTargetOption(belowPriced, abovePriced)
        }

        return null
    }

    private fun calculateTargetOption(
        belowPriced: PricedOption,
        abovePriced: PricedOption
    ): PricedOption {
        val x1 = (belowPriced.ask!! - belowPriced.bid!!)
        val x2 = (abovePriced.ask!! - abovePriced.bid!!)
        val y1 = this.below!!.strike
        val y2 = this.above!!.strike

        // Mit den Spreads gewichteter Strike zwischen den Grenzen
        val strike = (y2 * x1 + y1 * x2) / (x1 + x2)
        // Spread-weighted strike between the bounds: each bound's strike is weighted by the other
        // bound's spread, so the bound with the narrower spread pulls the result toward itself.
        // Example: below 100 with spread 0.2, above 110 with spread 0.6 gives (110*0.2 + 100*0.6)
        // / 0.8 = 102.5, and the nearest listed strike is then chosen.
        val strikeContract = optionchain.nearestStrike(strike)

        // The bid and ask of the chosen strike are dereferenced with !!, so this strike must
        // already have both prices in aboFlow, or this throws.
        return PricedOption(
            strikeContract,
            aboFlow.getPrice(strikeContract, TickType.BID)!!.price,
            aboFlow.getPrice(strikeContract, TickType.ASK)!!.price
        )
    }

    /**
     * Startet die Suche. Wenn die Suche abgeschlossen ist, wird die gefundene [Option] samt
     * Bid und Ask als [PricedOption] emittiert. Nach Abschluss werden alle Abos wieder entfernt.
     */
    override suspend fun collect(collector: FlowCollector<PricedOption>) {
        // The collector is stored for onTickUpdate. If collect is called again, it overwrites the
        // earlier collector.
        this.collector = collector
        // The first abos are added when collection starts. onCompletion removes every option abo,
        // whether the flow completes, fails or is cancelled.
        aboFlow.onStart { addSubscriptions() }
            .onCompletion { optionAbos.forEach { aboFlow.removeAbo(it) } }
            .collect {
                this.onTickUpdate(it)
            }
    }

    private fun updateStrikeTooLow(option: Option) {
        // A STRIKE_TOO_LOW answer only ever raises the lower bound; a lower strike reporting the
        // same answer is ignored.
        if (below == null || option.strike > below!!.strike) {
            below = option
            // Keeps below strictly under above. If the new lower bound reaches or passes the upper
            // bound, the upper bound moves to the next higher strike.
            if (above != null && option.strike >= above!!.strike) {
                above = optionchain.getAbove(option)
            }
        }
    }

    private fun updateStrikeTooHigh(option: Option) {
        if (above == null || option.strike < above!!.strike) {
            above = option
            // Mirror of updateStrikeTooLow: if the new upper bound reaches or passes the lower
            // bound, the lower bound moves to the next lower strike.
            if (below != null && option.strike <= below!!.strike) {
                below = optionchain.getBelow(option)
            }
        }
    }

    private fun updateStrikeBounds(tickData: IMarketDataFlow.TickData) {
        val strikeComparison = cfg.evaluate(tickData)
        // Every tick must carry an Option contract. Any other contract aborts the flow with
        // IllegalArgumentException.
        val option = tickData.contract as? Option ?: throw IllegalArgumentException(
            "TickData.contract muss vom Typ Option sein, sonst kann keine Grenze aktualisiert werden"
        )
        when (strikeComparison) {
            StrikeComparison.STRIKE_TOO_LOW -> updateStrikeTooLow(option)
            StrikeComparison.STRIKE_TOO_HIGH -> updateStrikeTooHigh(option)
            StrikeComparison.NO_ANSWER -> return
        }
    }

    /**
     * Removing comes first, so the freed slots are available to addSubscriptions within the same
     * tick.
     */
    private fun updateSubscriptions() {
        removeUnnecessarySubscriptions()
        addSubscriptions()
    }

    private fun removeUnnecessarySubscriptions() {
        // One strike beyond each bound stays subscribed. Only abos outside that widened range are
        // removed.
        val maximum = optionAboveUpperBound
        val minimum = optionBelowLowerBound

        // Abos, die kleiner/größer als die Grenzen sind, sind nicht interessant
        val unnecessarySubscriptions = optionAbos
            .filter { minimum?.let { min -> it.strike < min.strike } ?: false
                    || maximum?.let { max -> it.strike > max.strike } ?: false
            }

        if (unnecessarySubscriptions.isNotEmpty()) {
            logger.debug {
                "Uninteressante Abos löschen: " +
                        "${unnecessarySubscriptions.map { it.strike }.sorted().joinToString(", ")}"
            }
        }
        unnecessarySubscriptions.forEach { aboFlow.removeAbo(it) }
        logger.debug {
            "Alle Abos: " +
                    "${optionAbos.map { it.strike }.sorted().joinToString(", ") { it.toString() }}"
        }
    }

    private fun addSubscriptions() {
        // Nothing is added once all maxTwsAbos slots are in use.
        if (availableAbos > 0) {
            val nextAboStrikes = selectUnsubscribedStrikes(availableAbos)
            if (nextAboStrikes.isNotEmpty()) {
                logger.debug { "Neue Abos: ${nextAboStrikes.map { it.strike }.joinToString(", ")}" }
            }
            nextAboStrikes.forEach { aboFlow.addAbo(it) }
            logger.debug {
                "Alle Abos: " +
                        "${optionAbos.map { it.strike }.sorted().joinToString(", ") { it.toString() }}"
            }
        }
    }

    /**
     * Wählt [newAbos] verschiedene [Option]s aus, die im akutellen [optionchain] abgefragt werden
     * könnten.
     */
    internal fun selectUnsubscribedStrikes(newAbos: Int): List<Option> {
        // At least one abo must be requested. With exactly one, the distribution below is never
        // reached unless there is more than one candidate.
        require(newAbos >= 1) { "maxAbos muss mindestens 1 sein" }

        fun Iterable<Option>.notSubscribed() = filter { aboFlow.abos.contains(it).not() }
        // The filters are inclusive, so the bounds themselves remain candidates. A missing bound
        // leaves that side unrestricted.
        fun List<Option>.min() = below?.let { option -> filter { it.strike >= option.strike } } ?: this
        fun List<Option>.max() = above?.let { option -> filter { it.strike <= option.strike } } ?: this

        fun selectNotSubscribedOptions(): List<Option> {
            // Wenn die Grenzen benachbart liegen, genügen die Grenzen und ihre direkten Nachbarn
            if (optionchain.areNeighbors(below, above)) {
                // The neighbours outside the bounds are included so that a shift of either bound
                // can be detected. listOfNotNull drops bounds or neighbours that do not exist at
                // the ends of the chain.
                return listOfNotNull(
                    below,
                    above,
                    optionchain.getBelow(below!!),
                    optionchain.getAbove(above!!)
                ).notSubscribed()
            }

            // Ansonsten alle nicht abonnierten Optionen zwischen below und above
            return optionchain.options.notSubscribed().min().max()
        }

        selectNotSubscribedOptions().also { options ->
            if (options.size <= newAbos) {
                return options
            }

            // Gleichmäßig über die Kandidaten verteilen
            val step = options.size.toDouble() / (newAbos - 1)
            return (0 until newAbos).map { aboNumber ->
                options[(aboNumber * step).toInt().coerceAtMost(options.lastIndex)]
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
        const val MIN_REQUIRED_ABOS = 10
    }
}
