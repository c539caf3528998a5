package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.IMarketDataFlow.TickData

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Duration
import kotlin.time.TimeSource

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

@Deprecated("Altwelt (TWS-gebunden) — gridRange aus common-trading (observe) bzw. in LoT findOptionsInPriceBand benutzen: Bandsuche auf IPriceManager.getBidAskFlow, beide Kanten in einem Durchgang")
class StrikeRangeFinder(
    private val aboFlow: IRememberMarketDataFlow,
    options: List<Option>,
    private val lowerLimit: XBigNum,
    private val upperLimit: XBigNum,
    private val priceReference: PriceReference = PriceReference.MID,

    /**
     * Obergrenze fuer gleichzeitige TWS-Abos innerhalb dieser Klasse.
     * Unter [MIN_REQUIRED_ABOS] wird eine Exception geworfen.
     */
    private val maxTwsAbos: Int = DEFAULT_MAX_ABOS,

    /**
     * Grace-Frist fuer Optionen OHNE beidseitige Live-Quotes: wer nach Ablauf
     * der Frist seit dem Abo noch nicht klassifiziert ist, gilt als UNQUOTABLE.
     *
     * Ohne Grace (`null`) gibt es keine Heartbeats und keine solche Markierung.
     */
    private val unquotedAfter: Duration? = null,
) : Flow<StrikeRangeFinder.StrikeRange> {

    enum class PriceReference { BID, ASK, MID }

    private enum class Band {
        /** Bewertung liegt unterhalb der unteren Grenze. */
        BELOW,

        /** Bewertung liegt in der Preisspanne */
        IN,

        /** Bewertung liegt oberhalb der oberen Grenze */
        ABOVE,

        /**
         * Option hat innerhalb der Grace-Frist keine beidseitige Quote geliefert.
         */
        UNQUOTABLE
    }

    data class StrikeRange(val options: List<PricedOption>)

    internal val optionchain = OptionChain(options)


    /** Optionen nach Preis geordnet (Puts wie in der Kette, Calls umgekehrt) */
    private val byPrice: List<Option> = when (optionchain.right) {
        /**
         * Put premiums rise with strike and call premiums fall, so reversing the calls makes the
         * index grow with price for both rights.
         */
        Right.PUT -> optionchain.options
        Right.CALL -> optionchain.options.reversed()
    }
    private val indexByOption: Map<Option, Int> =
        byPrice.withIndex().associate { (index, option) -> option to index }

    private val classified = mutableMapOf<Option, Band>()

    /**
     * Wann welche Option abonniert wurde - Basis für die Grace-Frist
     * ([unquotedAfter]). Nur von dieser Klasse angelegte Abos bekommen einen Eintrag.
     */
    private val subscribedSince = mutableMapOf<Option, TimeSource.Monotonic.ValueTimeMark>()

    init {
        require(lowerLimit <= upperLimit) {
            "lowerLimit ($lowerLimit) muss <= upperLimit ($upperLimit) sein"
        }
        // At least MIN_REQUIRED_ABOS simultaneous subscriptions are required by the algorithm.
        require(maxTwsAbos >= MIN_REQUIRED_ABOS) {
            "Der Algorithmus benötigt mindestens $MIN_REQUIRED_ABOS TWS-Subscriptions - es sind aber nur $maxTwsAbos"
        }
    }

    private lateinit var collector: FlowCollector<StrikeRange>
    private var lastEmitted: StrikeRange? = null

    /** Heartbeat ist nur fuer Faelle wo die Daten nicht reichen.*/
    override suspend fun collect(collector: FlowCollector<StrikeRange>) {
        this.collector = collector
        // Heartbeat NUR wenn gebraucht: "null" bedeutet - in der Wartezeit
        // passiert nichts.
        val upstream = unquotedAfter?.let { grace ->
            merge(aboFlow, flow<Any> {
                // Ticking at half the grace period bounds the delay before an overdue option is
                // marked to about 1.5 times the grace.
                while (true) { delay(grace / 2); emit(Heartbeat) }
            })
        } ?: aboFlow

        upstream
            .onStart { synchronized(this@StrikeRangeFinder) { updateSubscriptions() } }
            // Beim Ende bleiben keine Abos stehen.
            .onCompletion { aboFlow.abos.toList().forEach(aboFlow::removeAbo) }
            .collect { item ->
                if (item is TickData) onTickUpdate(item) else onHeartbeat()
            }
    }

    private suspend fun onHeartbeat() {
        val grace = unquotedAfter ?: return
        val snapshot = synchronized(this) {
            var changed = false
            aboFlow.abos.filterIsInstance<Option>().forEach { option ->
                val since = subscribedSince[option] ?: return@forEach
                // Only options this class subscribed are timed, and an option already classified
                // from quotes is never overwritten with UNQUOTABLE.
                if (classified[option] == null && since.elapsedNow() >= grace) {
                    logger.debug { "UNQUOTABLE (keine beidseitige Quote nach $grace): ${option.strike}" }
                    classified[option] = Band.UNQUOTABLE
                    changed = true
                }
            }
            // Without a new UNQUOTABLE mark the window is unchanged, so neither abos nor snapshot
            // need recomputing.
            if (!changed) return
            updateSubscriptions()
            buildCompleteSnapshotOrNull()
        }
        // Equal snapshots are not emitted again, so collectors see only changes in the range.
        if (snapshot != null && snapshot != lastEmitted) {
            lastEmitted = snapshot
            collector.emit(snapshot)
        }
    }

    private suspend fun onTickUpdate(tickData: TickData) {
        val snapshot = synchronized(this) {
            val option = tickData.contract as? Option ?: return
            // Nur Bid/Ask-Ticks sind fuer die Klassifikation relevant
            if (tickData.tickType != TickType.BID && tickData.tickType != TickType.ASK) return // kein update nötig

            logger.debug { "onTickUpdate: ${tickData.price} ${tickData.tickType.name} ${tickData.contract}" }
            classify(option)
            // Abos an das neue Fenster anpassen
            updateSubscriptions()
            // Callback liefern:
            buildCompleteSnapshotOrNull()
        }

        if (snapshot != null && snapshot != lastEmitted) {
            lastEmitted = snapshot
            // Emitting happens outside the lock, so a slow collector does not block state updates.
            collector.emit(snapshot)
        }

    }

    /** Klassifiziert eine Option anhand der aktuellen Bid/Ask-Preise relativ zum Band. */
    private fun classify(option: Option) {
        val bid = aboFlow.getPrice(option, TickType.BID)?.price
        val ask = aboFlow.getPrice(option, TickType.ASK)?.price
        val band = when {
            bid != null && ask != null -> {
                when (priceReference) {
                    PriceReference.BID -> bid
                    PriceReference.ASK -> ask
                    // For example bid 1.20 and ask 1.40 give a reference of 1.30.
                    PriceReference.MID -> (bid + ask) / 2
                }.let { reference ->
                    when {
                        reference < lowerLimit -> Band.BELOW
                        reference > upperLimit -> Band.ABOVE
                        else -> Band.IN
                    }
                }
            }

            // Sonderfall: der Ask allein liegt schon unter dem Band
            ask != null && ask < lowerLimit -> Band.BELOW
            // Sonderfall: der Bid allein liegt schon ueber dem Band
            bid != null && bid > upperLimit -> Band.ABOVE
            else -> return        // noch keine Aussage moeglich - auf weitere Ticks warten
        }
        classified[option] = band
    }

    /** Index der teuersten unterhalb des Bands bestaetigten Option, -1 = noch keine.*/
    private fun lowBoundIndex(): Int =
        classified.entries.filter { it.value == Band.BELOW }
            .maxOfOrNull { indexByOption.getValue(it.key) } ?: -1

    /** Index der guenstigsten ueber dem Band bestaetigten Option, byPrice.size = noch keine. */
    private fun highBoundIndex(): Int =
        classified.entries.filter { it.value == Band.ABOVE }
            .minOfOrNull { indexByOption.getValue(it.key) } ?: byPrice.size

    /**
     * Optionen zwischen den bestaetigten Raendern.
     *
     * Ergebnis ohne UNQUOTABLE
     */
    private fun windowOptions(): List<Option> {
        // The window lies strictly between the most expensive confirmed BELOW and the cheapest
        // confirmed ABOVE, so the boundary options themselves stay outside.
        val from = lowBoundIndex() + 1
        val to = highBoundIndex()
        // Raender haben sich getroffen oder ueberkreuzt
        if (from >= to) {
            return emptyList()
        }
        // UNQUOTABLE-Optionen auslassen
        return byPrice.subList(from, to).filter { classified[it] != Band.UNQUOTABLE }
    }

    /**
     * Gleicht die Abos an das aktuelle Fenster an.
     */
    private fun updateSubscriptions() {
        val window = windowOptions()
        val windowSet = window.toSet()

        // Rausschmeissen
        aboFlow.abos.toList().forEach { contract ->
            if (contract !is Option || contract !in windowSet) {
                logger.debug { "Uninteressantes Abo löschen: $contract" }
                aboFlow.removeAbo(contract)
            }
        }
        // neue Abos bis zum Limit
        val unsubscribed = window.filter { it !in aboFlow.abos }
        // Counted after the removals above, so slots freed by a narrowed window can be reused at
        // once.
        val free = maxTwsAbos - aboFlow.abos.size
        if (free <= 0 || unsubscribed.isEmpty()) return

        // passt das Fenster nicht ins Limit, gleichmaessig verteilt besetzen
        val toAdd = if (window.size <= maxTwsAbos) {
            // When the window fits the limit, options are added in price order up to the free
            // slots.
            unsubscribed.take(free)
        } else {
            // evenly spread over the not yet subscribed options, repeats removed
            evenlySpread(unsubscribed, free)
        }
        toAdd.forEach { option ->
            logger.debug { "Neues Abo: ${option.strike}" }
            // The mark is set before subscribing, so the grace period covers the whole wait for
            // the first quote.
            subscribedSince[option] = TimeSource.Monotonic.markNow()
            aboFlow.addAbo(option)
        }
    }

    /**
     * poor man's linspace
     */
    private fun evenlySpread(candidates: List<Option>, count: Int): List<Option> {
        if (candidates.size <= count) return candidates
        // A single slot takes the middle candidate, which also avoids dividing by zero in the step
        // below.
        if (count == 1) return listOf(candidates[candidates.size / 2])
        val step = (candidates.size - 1).toDouble() / (count - 1)
        // With step (size-1)/(count-1), index 0 and the last index are always picked; e.g. 7
        // candidates, 3 slots gives step 3.0 and indices 0, 3, 6. When step is below 1, truncation
        // yields repeats, so distinct() can return fewer than count.
        return (0 until count).map { candidates[minOf((it * step).toInt(), candidates.lastIndex)] }.distinct()
    }

    /** Liefert einen Snapshot der Bandbreite, sobald alle Daten vorliegen. */
    private fun buildCompleteSnapshotOrNull(): StrikeRange? {
        val priced = windowOptions().map { option ->
            // nur vollstaendig klassifizierte und bepreiste Fenster liefern ein Ergebnis
            classified[option] ?: return null
            val bid = aboFlow.getPrice(option, TickType.BID)?.price ?: return null
            val ask = aboFlow.getPrice(option, TickType.ASK)?.price ?: return null
            PricedOption(option, bid, ask)
        }
        // Only IN options are returned; BELOW and ABOVE edges inside the window are filtered out,
        // and the result is ordered by strike, not by price.
        return StrikeRange(priced.filter { classified[it.option] == Band.IN }.sortedBy { it.option.strike })
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        const val MIN_REQUIRED_ABOS = 4

        const val DEFAULT_MAX_ABOS = 10

        // Marker fuer den Heartbeat-Strom
        private object Heartbeat
    }
}
