/*
 * Copies a broker fill onto the execution of an ExecutionAssociationDB, taking each field from the
 * Flex record first and the TWS record second. updateExecution looks up the account by its number,
 * then sets the plain fields directly. Commission and settlement go through shareOf, which splits
 * the broker amount across every association of the same fill. The split orders siblings by UUID
 * string and leaves the proportional arithmetic to LotCalculator.shares.
 */
package com.weldenor.trading.lot.business.cmd.ext

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.entity.ExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.pnl.lots.LotCalculator
import io.ebean.ProfileLocation
import mu.KotlinLogging

private val profileLocation = ProfileLocation.create()
private val logger = KotlinLogging.logger {}

fun ExecutionAssociationDB.updateExecution() {
    val execution = execution ?: return // TODO: Exception??

    val flexExecution = ibFlexExecution
    val twsExecution = ibTwsExecution

    // If neither record yields an account number, requireNotNull throws and nothing on the
    // execution has been changed yet.
    val accountNbr = flexExecution?.accountId ?: twsExecution?.getAccountId()
    requireNotNull(accountNbr) { "No accountNbr found" }
    execution.setAccount(QAccountDB()
        .setProfileLocation(profileLocation)
        .accountNbr.eq(accountNbr)
        .findOne()
        ?: error("No account found $accountNbr"))

    // Falling back to the execution's own symbol keeps the existing value when neither record has
    // one.
    execution.setSymbol(flexExecution?.symbol
        ?: twsExecution?.getSymbol()
        ?: execution.getSymbol())

    execution.setSize(quantity)
    execution.setPrice(flexExecution?.price ?: twsExecution?.getPrice())
    execution.setCurrency(flexExecution?.currency ?: twsExecution?.getCurrency())
    execution.setCommissionCurrency(flexExecution?.ibCommissionCurrency ?: twsExecution?.getCommissionCurrency())
    // Only the Flex commission is negated before sharing; the TWS value is shared with its sign
    // unchanged.
    execution.setCommission(shareOf(
        flexExecution?.ibCommission?.times(-1),
        twsExecution?.getCommission(),
    ))
    // The fallback order is Flex dateTime, TWS time, TWS creation, then Flex creation; if all four
    // are null, the final !! throws.
    execution.setTimestamp(flexExecution?.dateTime
        ?: twsExecution?.getTime()
        ?: twsExecution?.getCreationTimestamp()
        ?: flexExecution?.creationTimestamp!!)
    execution.setIdent(flexExecution?.execId ?: twsExecution?.getExecId())
    execution.setMultiplier(flexExecution?.multiplier ?: twsExecution?.getMultiplier() ?: 1.toXBigNum())
    execution.setFxRatePrice(flexExecution?.fxRatePrice ?: twsExecution?.getFxRatePrice()!!)
    execution.setFxRateCommission(flexExecution?.fxRateCommission ?: twsExecution?.getFxRateCommission())
    execution.setSettlement(shareOf(flexExecution?.settlement, twsExecution?.getSettlement()))
}

/**
 * Der Anteil, mit dem diese Assoziation am Betrag des Brokers teilhat.
 *
 * Die anteilige Verteilung selbst liegt in [LotCalculator.shares] — hier wird sie nur ueber
 * eine nach UUID sortierte, also stabile Reihenfolge der Geschwister angewandt.
 *
 * Eine fehlende Assoziation ist ein Programmfehler und wirft eine Exception.
 */
private fun ExecutionAssociationDB.shareOf(flexAmount: XBigNum?, twsAmount: XBigNum?): XBigNum? {
    val flex = ibFlexExecution
    val tws = ibTwsExecution
    return when {
        // Flex is used only when both its amount and its record are present; otherwise TWS is
        // tried, and the result is null when neither qualifies.
        flexAmount != null && flex != null ->
            share(flexAmount, flex.quantity, flex.associations, "Flex ${flex.execId}")
        twsAmount != null && tws != null ->
            share(twsAmount, tws.getQuantity(), tws.getAssociations(), "TWS ${tws.getExecId()}")
        else -> null
    }
}

private fun ExecutionAssociationDB.share(
    amount: XBigNum,
    brokerQuantity: XBigNum,
    siblings: List<ExecutionAssociationDB>,
    source: String,
): XBigNum {
    val ordered = siblingsInShareOrder(siblings)
    // Eine einzige Assoziation ist der ganze Broker-Fill: ihr gehört der volle Betrag.
    if (ordered.size == 1) return amount

    // Absolute quantities make buys and sells weigh alike, e.g. 30 and -70 give weights 30 and 70
    // and a total of 100.
    val weights = ordered.map { it.quantity.abs() }
    val total = weights.fold(XBigNum.ZERO) { acc, w -> acc + w }
    // A mismatch is only logged, and the amount is still split over the associations' own total.
    if (total.compareTo(brokerQuantity.abs()) != 0) {
        logger.warn { "$source: Assoziationen summieren sich auf $total, Broker-Menge ist $brokerQuantity – Anteile werden über die Assoziationen verteilt" }
    }
    // The position in the sorted list matches the position of this association's value in the
    // shares result.
    val index = ordered.indexOfFirst { it.uuid == uuid }
    check(index >= 0) { "Assoziation $uuid fehlt in der Geschwisterliste von $source" }

    return LotCalculator.shares(amount, weights, total)[index]
}

/**
 * Adding this covers a sibling list without it, and distinctBy drops the duplicate otherwise. The
 * UUID sort gives every sibling the same order, so each one picks a consistent share.
 */
private fun ExecutionAssociationDB.siblingsInShareOrder(siblings: List<ExecutionAssociationDB>) =
    (siblings + this).distinctBy { it.uuid }.sortedBy { it.uuid.toString() }
