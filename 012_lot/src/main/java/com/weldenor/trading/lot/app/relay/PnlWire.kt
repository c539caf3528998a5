package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.pnl.service.OpenPositionView
import com.weldenor.trading.lot.business.pnl.service.PnlAmount
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.PositionWire
import com.weldenor.trading.lot.relayclient.model.PriceSourceWire
import com.weldenor.trading.lot.relayclient.model.StrategyPnlWire
import com.weldenor.trading.lot.relayclient.model.TradePnlWire

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/** Anzeigename für Trades ohne Strategie-Zuordnung. */
const val WIRE_NO_STRATEGY_NAME = "Ohne Strategie"

/** Nachkommastellen jedes Geldbetrags auf dem Draht. */
private const val PNL_FRACTION_DIGITS = 2

/**
 * Rechnet das PnlResult in die Trade-P&L-Datensätze der Wire-Bilder um — ein Eintrag pro
 * Trade, mit Positionen und P&L-Komponenten.
 *
 * [accountName] löst eine Kontonummer auf den Anzeigenamen auf.
 * [masksBalance] maskiert die Kontonamen und lässt die Einzelpositionen weg.
 */
fun PnlResult.toTradePnlWire(accountName: (String) -> String, masksBalance: Boolean): List<TradePnlWire> =
    this.byTrade.values.map { it.toWire(accountName, masksBalance) }

/**
 * Rechnet das PnlResult in die Strategie-Aggregate der Wire-Bilder um, eines je
 * Strategie-Gruppe.
 */
fun PnlResult.toStrategyPnlWire(): List<StrategyPnlWire> {
    // Grouping by the strategy UUID puts all trades without a strategy under the null key, which
    // matches the null key of byStrategy for the "Ohne Strategie" group.
    val tradesByStrategy = this.byTrade.values.groupBy { it.trade.getStrategy()?.uuid }
    return this.byStrategy.map { (strategyUuid, strategyPnl) ->
        val trades = tradesByStrategy[strategyUuid].orEmpty()
        val figures = strategyPnl.figures
        // Unrealisiert/Netto nur, wenn kein Trade der Strategie unbepreiste Positionen hat.
        val complete = trades.none { it.quality.positionsWithoutPrice > 0 }
        StrategyPnlWire(
            ident = strategyPnl.strategy?.wireIdent(),
            name = strategyPnl.strategy?.name ?: WIRE_NO_STRATEGY_NAME,
            // Komponenten nur, wenn mindestens ein Trade dafür einen Systemwert hat.
            dailyPnl = figures.daily.toWireIfAny(trades.any { it.figures.daily.system != null }),
            realizedPnl = figures.realized.toWireIfAny(trades.any { it.figures.realized.system != null }),
            unrealizedPnl = figures.unrealized.toWireIfAny(
                complete && trades.any { it.figures.unrealized.system != null },
            ),
            netPnl = figures.net.toWireIfAny(
                complete && trades.any { it.figures.net.system != null },
            ),
            tradeCount = strategyPnl.tradeCount,
            // Die Tagessicht gilt als vollständig, wenn jeder Trade den Tageswert hatte.
            dailyAvailable = trades.isNotEmpty() && trades.all { it.figures.daily.system != null },
        )
    }
}

/** Strategie-Schlüssel auf dem Draht: fachlicher `ident` mit UUID-Rückfall. */
private fun StrategyDB.wireIdent(): String = ident ?: uuid.toString()

/**
 * Trade → Wire-Datensatz mit Positionen, P&L-Komponenten (zwei Nachkommastellen),
 * schlechtester Kurs-Quelle, Tages-Vollständigkeit, Handelstag und Trade-Status.
 */
private fun TradePnl.toWire(accountName: (String) -> String, masksBalance: Boolean): TradePnlWire {
    // Nicht im Drahtformat darstellbare Positionen entfallen.
    val wirePositions = this.openPositions.mapNotNull { it.toWire(this.trade.getName()) }
    val figures = this.figures
    val unrealizedSystem = figures.unrealized.system
    // Unrealisiert/Netto nur mit Systemwert und ohne unbepreiste Positionen.
    val unrealizedSecured = unrealizedSystem != null && this.quality.positionsWithoutPrice == 0
    return TradePnlWire(
        tradeId = this.trade.getUuid().toString(),
        name = this.trade.getName(),
        strategyIdent = this.trade.getStrategy()?.wireIdent(),
        strategyName = this.trade.getStrategy()?.name ?: WIRE_NO_STRATEGY_NAME,
        // Bei masksBalance werden Kontonamen maskiert und Einzelpositionen weggelassen.
        account = if (masksBalance) "********" else this.accountText(accountName),
        positions = if (masksBalance) emptyList() else wirePositions,
        symbols = wirePositions.map { it.symbol },
        realizedPnl = figures.realized.toWireOrPartial(),
        settlement = figures.settlement.toWireOrPartial(),
        unrealizedPnl = when {
            // Here the system value always exists, because unrealizedSecured requires it, so the
            // partial fallback does not apply.
            unrealizedSecured -> figures.unrealized.toWireOrPartial()
            else -> null
        },
        dailyPnl = figures.daily.system?.value?.toWireDecimal(PNL_FRACTION_DIGITS),
        commission = figures.commission.toWireOrPartial(),
        netPnl = when {
            unrealizedSecured -> figures.net.toWireOrPartial()
            else -> null
        },
        priceSource = wirePositions.worstPriceSource(),
        dailyAvailable = figures.daily.system != null,
        priorCloseDay = when {
            // The trading day is only sent with a daily value; without one, dailyAvailable is
            // false and the day is null.
            figures.daily.system != null -> this.priorCloseDay?.toString()
            else -> null
        },
        state = this.trade.getState().name,
    )
}

/** Anzeigenamen der Konten aller Lots des Trades, ohne Doppelte, durch Komma getrennt. */
private fun TradePnl.accountText(accountName: (String) -> String): String =
    this.lots.mapNotNull { it.account?.getAccountNbr() }
        .distinct()
        .joinToString { accountName(it) }

/**
 * Offene Position → Wire. Gibt null zurück (mit Warnung im Log), wenn die Menge nicht
 * im Drahtformat darstellbar ist.
 */
private fun OpenPositionView.toWire(tradeName: String): PositionWire? =
    this.quantity.toWireDecimal()?.let { qty ->
        PositionWire(
            symbol = this.symbol,
            quantity = qty,
            multiplier = this.multiplier.toWireDecimal(),
            avgEntryPrice = this.avgEntryPrice?.toWireDecimal(),
            marketPrice = this.marketPrice?.price?.toWireDecimal(),
            priceAt = this.marketPrice?.timestamp?.epochSeconds,
            priceSource = this.marketPrice?.source.toWire(),
        )
    } ?: run {
        // The position is dropped instead of failing the whole trade, so symbols and
        // worstPriceSource only cover the positions that remain.
        logger.warn {
            "Position ${this.symbol} in Trade «$tradeName»: Menge ${this.quantity} nicht im " +
                "Drahtformat darstellbar, Position entfällt"
        }
        // The null is removed by mapNotNull in the trade conversion.
        null
    }

/** Kurs-Herkunft → Wire; ohne Herkunft [PriceSourceWire.NONE]. */
fun PriceSource?.toWire(): PriceSourceWire = when (this) {
    // A missing source maps to NONE instead of failing, so positions without a market price still
    // reach the wire and count in worstPriceSource.
    null -> PriceSourceWire.NONE
    PriceSource.LIVE -> PriceSourceWire.LIVE
    PriceSource.DELAYED -> PriceSourceWire.DELAYED
    PriceSource.CLOSED -> PriceSourceWire.CLOSED
}

/** Schlechteste Kurs-Frische über die Positionen; ohne Positionen [PriceSourceWire.NONE]. */
fun List<PositionWire>.worstPriceSource(): PriceSourceWire =
    this.map { it.priceSource }.maxOrNull() ?: PriceSourceWire.NONE

/** Systemwert, ersatzweise der Teilwert, mit zwei Nachkommastellen. */
private fun PnlAmount.toWireOrPartial(): Decimal? =
    ((this.system ?: this.systemPartial).value)
        .toWireDecimal(PNL_FRACTION_DIGITS)

/** Wie [toWireOrPartial], aber nur wenn [anySystem] gilt; sonst `null`. */
private fun PnlAmount.toWireIfAny(anySystem: Boolean): Decimal? =
    if (anySystem) this.toWireOrPartial() else null
