/*
 * Matches broker executions from two sources, Flex and TWS records, against each other and against
 * trades, then updates trade states, all inside one collectEvents block. execute runs its phases
 * in a fixed order: pairwise matching by execId, pairing of book trades within a 24-hour window,
 * assignment by OrderRef, closing of expired option legs, activation of planned trades and
 * archiving of finished active trades. Each phase queries the database afresh, so later phases see
 * what earlier ones assigned. Every query is tagged with its own ProfileLocation held in the
 * companion object.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.today
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.sumOfXBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.lot.business.cmd.ext.assignFlexExecutionsByOrderRef
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.entity.query.QExecutionAssociationDB
import com.weldenor.trading.lot.business.entity.query.QIbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.query.QOrderDB
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.pnl.lots.ContractCache
import com.weldenor.trading.lot.common.event.collectEvents

import io.ebean.ProfileLocation
import io.ebean.bean.EnhancedTransactional

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import mu.KotlinLogging

/**
 * Holds no instance state; the only shared state is the companion's logger and its profile
 * locations, so each call to execute works only from what the database holds at that moment.
 */
class AutoMatchExecutionsCmd : EnhancedTransactional {

    /**
     * The phase order matters: the execId and book-trade phases group Flex and TWS executions
     * first, so the OrderRef phases that follow can pick up the associations just created. The
     * expiry phase can then only claim book trades that are still unassigned. The last two phases
     * run after all assignments, so they see the final executions and lots.
     */
    fun execute(): AutoMatchExecutionsCmd {
        return collectEvents {
            // Loads each Flex execution that is neither assigned nor ignored and is not yet linked
            // to a TWS execution or an execution. Keyed by execId; if two records share an execId,
            // associateBy keeps the last one.
            val unassignedFlexExecs = QIbFlexExecutionDB().setProfileLocation(unassignedFlexLocation)
                .assigned.eq(false)
                .ignored.eq(false)
                .associations.ibTwsExecution.isNull()
                .associations.execution.isNull()
                .findList()
                // ignoriere FLEX Executions, die schon 2 Executions haben
                .filter { it.associations.size < 2 }
                .associateBy { it.execId }
            // Builds the TWS counterpart of the Flex map in the same way, keyed by the TWS execId.
            val unassignedTwsExecs = QIbTwsExecutionDB().setProfileLocation(unassignedTwsLocation)
                .assigned.eq(false)
                .ignored.eq(false)
                .associations.ibFlexExecution.isNull()
                .associations.execution.isNull()
                .findList()
                // ignoriere IB TWS Executions, die schon 2 Executions haben
                .filter { it.getAssociations().size < 2 }
                .associateBy { it.getExecId() }

            // gehe alle nicht-zugeordneten Flex Executions durch
            // und suche eine IB TWS Execution, die zu der Flex Execution passt
            for ((execId, flexExec) in unassignedFlexExecs) {
                // The TWS execId only has to start with the Flex execId. The side is derived from
                // the sign of the Flex quantity: quantity -5 searches shares 5 with side SLD, +5
                // searches BOT, and 0 falls through to SLD. If no match is found, the loop moves
                // on to the next Flex execution.
                val twsMatch =
                    QIbTwsExecutionDB().setProfileLocation(twsMatchLocation).execId.startsWith(execId)
                        .accountId.eq(flexExec.accountId)
                        .shares.eq(flexExec.quantity.abs())
                        .side.eq(if (flexExec.quantity > XBigNum.ZERO) "BOT" else "SLD")
                        .findOne() ?: continue
                // An execution with two or more associations is left alone. Otherwise an existing
                // first association is reused as the group member, and a bare execution is wrapped
                // as its own assignable item.
                if (twsMatch.getAssociations().size < 2) {
                    val twsExec = twsMatch
                    // Here the TWS item is passed first and the Flex item second; the reverse loop
                    // below passes them in the opposite order.
                    GroupCommandCmd(
                        twsExec.getAssociations().firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbTwsExecutionAssignableItem(twsExec),
                        flexExec.associations.firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbFlexExecutionAssignableItem(flexExec)
                    ).execute()
                }
            }

            // gehe alle nicht-zugeordneten IB TWS Executions durch
            // und suche eine FLEX Execution, die zu der IB TWS Execution passt
            for ((execId, twsExec) in unassignedTwsExecs) {
                // The reverse direction is stricter: the execId must be equal, not a prefix, and
                // the signed quantity must match exactly instead of shares plus side.
                val flexMatch = QIbFlexExecutionDB().setProfileLocation(flexMatchLocation).execId.eq(execId)
                    .accountId.eq(twsExec.getAccountId())
                    .quantity.eq(twsExec.getQuantity())
                    .findOne() ?: continue
                // Applies the same limit of fewer than two associations, so a Flex execution that
                // was already grouped in the loop above is skipped here.
                if (flexMatch.associations.size < 2) {
                    val flexExec = flexMatch
                    GroupCommandCmd(
                        flexExec.associations.firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbFlexExecutionAssignableItem(flexExec),
                        twsExec.getAssociations().firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbTwsExecutionAssignableItem(twsExec)
                    ).execute()
                }
            }


            // für BOOK_TRADE, nehme IB TWS Execution innerhalb von 24h
            for (flexExec in unassignedFlexExecs.values.filter { it.transactionType == "IB_TRADE_TYPE_BOOK_TRADE" }) {
                // Book trades carry no TWS execId, so they are paired by symbol, account, absolute
                // shares, side and exchange SMART, with a TWS time within 24 hours either side.
                // For example, a Flex dateTime of day 2 at 10:00 allows TWS times from day 1 at
                // 10:00 to day 3 at 10:00, both ends included.
                val twsExec = QIbTwsExecutionDB().setProfileLocation(bookTwsLocation).symbol.eq(flexExec.symbol)
                    .accountId.eq(flexExec.accountId)
                    .shares.eq(flexExec.quantity.abs())
                    .side.eq(if (flexExec.quantity > XBigNum.ZERO) "BOT" else "SLD")
                    .and()
                        .time.ge(flexExec.dateTime?.minus(24.toDuration(DurationUnit.HOURS)))
                        .time.le(flexExec.dateTime?.plus(24.toDuration(DurationUnit.HOURS)))
                    .endAnd()
                    .executionExchange.eq("SMART")
                    .findOne() ?: continue
                // Skips the TWS execution if it already has two or more associations, so each side
                // joins at most one further group.
                if (twsExec.getAssociations().size < 2) {
                    GroupCommandCmd(
                        twsExec.getAssociations().firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbTwsExecutionAssignableItem(twsExec),
                        flexExec.associations.firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbFlexExecutionAssignableItem(flexExec)
                    ).execute()
                }
            }
            // für BOOK_TRADE, nehme IB FLEX Execution innerhalb von 24h
            for (twsExec in unassignedTwsExecs.values.filter { it.getExecutionExchange() == "SMART" }) {
                // Starts from every unassigned SMART TWS execution, not only book trades, and
                // looks for a Flex BOOK_TRADE with the same symbol, account and signed quantity
                // whose dateTime lies within 24 hours of the TWS time.
                val flexExec =
                    QIbFlexExecutionDB().setProfileLocation(bookFlexLocation).symbol.eq(twsExec.getSymbol())
                        .accountId.eq(twsExec.getAccountId())
                        .transactionType.eq("IB_TRADE_TYPE_BOOK_TRADE")
                        .quantity.eq(twsExec.getQuantity())
                        .and()
                            .dateTime.ge(twsExec.getTime()?.minus(24.toDuration(DurationUnit.HOURS)))
                            .dateTime.le(twsExec.getTime()?.plus(24.toDuration(DurationUnit.HOURS)))
                        .endAnd()
                        .findOne() ?: continue
                // Same guard as above; the Flex side is passed first.
                if (flexExec.associations.size < 2) {
                    GroupCommandCmd(
                        flexExec.associations.firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbFlexExecutionAssignableItem(flexExec),
                        twsExec.getAssociations().firstOrNull()?.let(::ExecutionAssociationAssignableItem)
                            ?: IbTwsExecutionAssignableItem(twsExec)
                    ).execute()
                }
            }

            // TWS-Executions mit OrderRef dem Trade der zugehörigen Order zuordnen,
            // sofern das Konto bereits angelegt ist
            val twsOrderRefCandidates = QIbTwsExecutionDB().setProfileLocation(twsOrderRefLocation)
                .assigned.eq(false)
                .ignored.eq(false)
                .orderRef.isNotNull()
                .associations.isEmpty()
                .findList()
                .filter { it.getAssociations().size < 2 }
            // Candidates are grouped by OrderRef, so each OrderRef costs one order lookup. A group
            // is skipped when no order has that ident or the order has no trade.
            twsOrderRefCandidates
                .groupBy { it.getOrderRef() }
                .forEach { (orderRef, twsExecs) ->
                    val trade = QOrderDB().setProfileLocation(twsOrderLocation)
                        .ident.eq(orderRef)
                        .findOne()?.getTrade() ?: return@forEach
                    twsExecs.forEach { twsExec ->
                        if (!accountExists(twsExec.getAccountId())) {
                            // Executions whose account number has no account row are left
                            // unassigned, so a later run can match them once the account has been
                            // created.
                            logger.info { "Auto-Matching übersprungen, Konto ${twsExec.getAccountId()} noch nicht angelegt (execId ${twsExec.getExecId()})" }
                            // Returns only from the inner lambda, so this skips just this
                            // execution; the other executions of the group are still processed.
                            return@forEach
                        }
                        // Each remaining TWS execution of the group goes to the trade of the order
                        // whose ident equals its OrderRef.
                        AssignIbTwsExecutionToTradeCmd(twsExec, trade).execute()
                    }
                }

            // Zuordnungen ohne Execution über die OrderRef ihrer TWS-Execution dem Trade der Order zuordnen,
            // sofern das Konto bereits angelegt ist
            val associationsWithoutExecution = QExecutionAssociationDB().setProfileLocation(associationLocation)
                .execution.isNull()
                .ibTwsExecution.orderRef.isNotNull()
                .findList()
            // Handles associations that already group executions but have no execution yet, keyed
            // by the OrderRef of their TWS execution.
            associationsWithoutExecution
                .groupBy { it.ibTwsExecution?.getOrderRef() }
                .forEach { (orderRef, eas) ->
                    val trade = QOrderDB().setProfileLocation(associationOrderLocation)
                        .ident.eq(orderRef)
                        .findOne()?.getTrade() ?: return@forEach
                    eas.forEach { ea ->
                        val accountId = ea.ibTwsExecution?.getAccountId() ?: ea.ibFlexExecution?.accountId
                        // Applies the same account check as for single TWS executions, before the
                        // association is assigned.
                        if (!accountExists(accountId)) {
                            logger.info { "Auto-Matching übersprungen, Konto $accountId noch nicht angelegt (execId ${ea.ibTwsExecution?.getExecId()})" }
                            // Skips only this association; the rest of the group still goes to the
                            // trade.
                            return@forEach
                        }
                        // Assigns the whole association to the trade, so both of its grouped
                        // executions end up there.
                        AssignExecutionAssociationToTradeCmd(ea, trade).execute()
                    }
                }

            // Flex-Executions über ihre OrderRef zuordnen
            assignFlexExecutionsByOrderRef()

            // Verfall-Zuordnung: abgelaufene Options-Legs aktiver Trades über ein passendes,
            // noch nicht zugeordnetes BookTrade des Kontos schließen
            val today = today()
            // Only trades in state ACTIVE are checked for expired option legs.
            val activeTrades = QTradeDB().setProfileLocation(activeTradeLocation)
                .state.eq(com.weldenor.trading.lot.business.entity.TradeState.ACTIVE)
                .findList()
            // Created once per run and shared by all trades, so each symbol is resolved through
            // the same instance.
            val contracts = ContractCache(
                logger,
                "Lot bleibt bei der Verfall-Zuordnung unberücksichtigt",
            )
            for (trade in activeTrades) {
                // Skips a trade that has executions but no lots at all; such a trade gets no
                // expiry assignment.
                val openLots = openLotsOrNull(trade) ?: continue
                // Groups the open lots by resolved contract. Lots whose symbol resolves to null
                // are dropped together with the null key.
                val openPositions = openLots.groupBy { contracts.contract(it.symbol) }
                    .filterKeys { it != null }
                // Collects the distinct account numbers of the trade's executions. singleOrNull
                // gives null when there are none or more than one, for example two accounts A and
                // B.
                val accountNbrs = trade.getExecutions().mapNotNull { it.getAccount()?.getAccountNbr() }.distinct()
                val accountNbr = accountNbrs.singleOrNull()
                // Each key is one contract leg, together with the open lots held in it.
                for ((leg, lots) in openPositions) {
                    // Only options whose expiration lies strictly before today qualify; an option
                    // that expires today is left for a later run.
                    if (leg !is Option || leg.expiration >= today) continue
                    // The account check sits inside the loop, so it is only reached, and only
                    // logged, if the trade actually has an expired option leg.
                    if (accountNbr == null) {
                        logger.info { "Verfall-Zuordnung übersprungen, kein eindeutiges Konto an Trade '${trade.name}' (Konten: $accountNbrs)" }
                        // break leaves the leg loop, so the whole trade is skipped and the next
                        // trade is processed.
                        break
                    }
                    // Searches an unassigned, non-ignored Flex book trade for the option symbol in
                    // the trade's only account.
                    val flexBookTrade = QIbFlexExecutionDB().setProfileLocation(expiryFlexLocation)
                        .symbol.eq(leg.symbol)
                        .accountId.eq(accountNbr)
                        .transactionType.eq("IB_TRADE_TYPE_BOOK_TRADE")
                        .assigned.eq(false)
                        .ignored.eq(false)
                        .findOne()
                    // Searches the TWS counterpart: an unassigned, non-ignored SMART execution for
                    // the same symbol and account.
                    val twsBookTrade = QIbTwsExecutionDB().setProfileLocation(expiryTwsLocation)
                        .symbol.eq(leg.symbol)
                        .accountId.eq(accountNbr)
                        .executionExchange.eq("SMART")
                        .assigned.eq(false)
                        .ignored.eq(false)
                        .findOne()
                    // Split assignment wird aktuell noch nicht unterst\u00fctzt: das BookTrade wird nur
                    // zugeordnet, wenn es exakt den Lot-Bestand schlie\u00dft
                    if (flexBookTrade != null && flexBookTrade.quantity != -(lots.sumOfXBigNum { it.quantity })) {
                        // A book trade is only accepted if its quantity is exactly the negated sum
                        // of the open lots. For example, open lots of +1 and +2 need a book trade
                        // of -3; a book trade of -2 ends up here.
                        logger.warn { "Split assignment wird aktuell noch nicht unterst\u00fctzt" }
                        // Stops the leg loop for this trade, leaving any later legs of the trade
                        // unassigned in this run.
                        break
                    }
                    // Applies the same exact-quantity rule to the TWS book trade.
                    if (twsBookTrade != null && twsBookTrade.getQuantity() != -(lots.sumOfXBigNum { it.quantity })) {
                        // Reached when the TWS book trade's quantity is not the negated sum of the
                        // open lots.
                        logger.warn { "Split assignment wird aktuell noch nicht unterst\u00fctzt" }
                        // Again ends processing of this trade's remaining legs.
                        break
                    }
                    // Prefers an association without an execution on the Flex book trade, then one
                    // on the TWS book trade.
                    val unassignedAssociation =
                        flexBookTrade?.associations?.firstOrNull { it.execution == null }
                            ?: twsBookTrade?.getAssociations()?.firstOrNull { it.execution == null }
                    // Uses a single assignment path: an open association first, then a Flex book
                    // trade with no associations, then a TWS one with no associations. At most one
                    // of them runs per leg.
                    if (unassignedAssociation != null) {
                        AssignExecutionAssociationToTradeCmd(unassignedAssociation, trade).execute()
                    } else if (flexBookTrade != null && flexBookTrade.associations.isEmpty()) {
                        // Only a Flex book trade with no associations at all is assigned directly.
                        // One whose associations all have executions is not assigned here.
                        AssignIbFlexExecutionToTradeCmd(flexBookTrade, trade).execute()
                    } else if (twsBookTrade != null && twsBookTrade.getAssociations().isEmpty()) {
                        // Reached only when there is no open association and no Flex book trade
                        // without associations.
                        AssignIbTwsExecutionToTradeCmd(twsBookTrade, trade).execute()
                    }
                    // A Flex book trade can have a partner in the same settlement group, which is
                    // assigned to the same trade.
                    if (flexBookTrade != null) {
                        // Without a settlement group, continue moves on to the next leg of this
                        // trade.
                        val settlementGroup = flexBookTrade.settlementGroup ?: continue
                        // The partner must share the settlement group and the account, must be a
                        // different record (uuid not equal) and must still be unassigned and not
                        // ignored.
                        val partner = QIbFlexExecutionDB().setProfileLocation(partnerFlexLocation)
                            .settlementGroup.eq(settlementGroup)
                            .accountId.eq(accountNbr)
                            .uuid.ne(flexBookTrade.uuid)
                            .assigned.eq(false)
                            .ignored.eq(false)
                            .findOne()
                        // The partner follows the same priority: an open association first, then
                        // the bare execution if it has no associations.
                        val partnerAssociation = partner?.associations?.firstOrNull { it.execution == null }
                        if (partnerAssociation != null) {
                            AssignExecutionAssociationToTradeCmd(partnerAssociation, trade).execute()
                        } else if (partner != null && partner.associations.isEmpty()) {
                            // Assigns the partner execution to the same trade as its book trade.
                            AssignIbFlexExecutionToTradeCmd(partner, trade).execute()
                        }
                    }
                }
            }

            // Planned Trades mit Ausführungen bzw. Orders werden aktiviert
            QTradeDB().setProfileLocation(plannedTradeLocation)
                .state.eq(com.weldenor.trading.lot.business.entity.TradeState.PLANNED)
                .or()
                    .executions.isNotEmpty()
                    .orders.isNotEmpty()
                .endOr()
                .findList()
                .forEach { SetTradeStateCmd(it, com.weldenor.trading.lot.business.entity.TradeState.ACTIVE).execute() }

            // Aktive Trades ohne Orders und ohne offene Lots werden archiviert
            QTradeDB().setProfileLocation(activeTradeArchiveLocation)
                .state.eq(com.weldenor.trading.lot.business.entity.TradeState.ACTIVE)
                .findList()
                .filter { it.getOrders().isEmpty() }
                .filter { openLotsOrNull(it)?.isEmpty() == true }
                .forEach { SetTradeStateCmd(it, com.weldenor.trading.lot.business.entity.TradeState.ARCHIVED).execute() }

            // Logged only after the planned-trade activation and the archiving of active trades
            // without orders or open lots have run.
            logger.info { "AutoMatchExecutionsCmd finished" }
            // The block's last expression is this instance, which execute returns through
            // collectEvents.
            this@AutoMatchExecutionsCmd
        }
    }

    // prüft, ob das Konto bereits angelegt ist
    private fun accountExists(accountNbr: String?): Boolean =
        accountNbr != null && QAccountDB().setProfileLocation(accountLocation)
            .accountNbr.eq(accountNbr)
            .findCount() > 0

    // offene Lots eines Trades;
    // null, wenn der Trade Executions, aber keine Lots hat -> Trade wird übersprungen
    private fun openLotsOrNull(trade: TradeDB): List<PnlLotDB>? {
        // Loads every lot of the trade, open or not, because the emptiness check below must count
        // closed lots too.
        val lots = QPnlLotDB().setProfileLocation(pnlLotLocation)
            .trade.eq(trade)
            .findList()
        // Null only for a trade with executions but no lots. A trade with neither gets an empty
        // list, so the archive phase can archive it if it has no orders.
        if (lots.isEmpty() && trade.getExecutions().isNotEmpty()) {
            // Null makes the expiry phase skip the trade, and makes the archive filter, which
            // compares with true, keep it unarchived.
            logger.warn { "Trade '${trade.name}' hat ${trade.getExecutions().size} Executions, aber keine Lots – Lot-Tabelle fehlt, Trade wird übersprungen" }
            // Signals to both callers that the trade is to be skipped.
            return null
        }
        // Keeps only the lots that are still open; the archive phase needs this list to be empty,
        // and the expiry phase sums its quantities.
        return lots.filter { it.isOpen }
    }

    /**
     * The companion initializes once per class load, so every call to execute shares the same
     * logger and profile locations.
     */
    companion object {
        /**
         * One logger for all instances, named after the enclosing class.
         */
        private val logger = KotlinLogging.logger {}

        /**
         * Each query site in execute and its helpers has its own ProfileLocation, so database
         * profiling can tell the queries apart. They are lateinit, so reading one before
         * initProfileLocations has run would throw.
         */
        private lateinit var accountLocation: ProfileLocation
        private lateinit var pnlLotLocation: ProfileLocation
        private lateinit var unassignedFlexLocation: ProfileLocation
        private lateinit var unassignedTwsLocation: ProfileLocation
        private lateinit var twsMatchLocation: ProfileLocation
        private lateinit var flexMatchLocation: ProfileLocation
        private lateinit var bookTwsLocation: ProfileLocation
        private lateinit var bookFlexLocation: ProfileLocation
        private lateinit var twsOrderRefLocation: ProfileLocation
        private lateinit var twsOrderLocation: ProfileLocation
        private lateinit var associationLocation: ProfileLocation
        private lateinit var associationOrderLocation: ProfileLocation
        private lateinit var activeTradeLocation: ProfileLocation
        private lateinit var expiryFlexLocation: ProfileLocation
        private lateinit var expiryTwsLocation: ProfileLocation
        private lateinit var partnerFlexLocation: ProfileLocation
        private lateinit var plannedTradeLocation: ProfileLocation
        private lateinit var activeTradeArchiveLocation: ProfileLocation

        /**
         * Creates a new ProfileLocation for each of the eighteen fields.
         */
        private fun initProfileLocations() {
            accountLocation = ProfileLocation.create()
            pnlLotLocation = ProfileLocation.create()
            unassignedFlexLocation = ProfileLocation.create()
            unassignedTwsLocation = ProfileLocation.create()
            twsMatchLocation = ProfileLocation.create()
            flexMatchLocation = ProfileLocation.create()
            bookTwsLocation = ProfileLocation.create()
            bookFlexLocation = ProfileLocation.create()
            twsOrderRefLocation = ProfileLocation.create()
            twsOrderLocation = ProfileLocation.create()
            associationLocation = ProfileLocation.create()
            associationOrderLocation = ProfileLocation.create()
            activeTradeLocation = ProfileLocation.create()
            expiryFlexLocation = ProfileLocation.create()
            expiryTwsLocation = ProfileLocation.create()
            partnerFlexLocation = ProfileLocation.create()
            plannedTradeLocation = ProfileLocation.create()
            activeTradeArchiveLocation = ProfileLocation.create()
        }

        /**
         * Placed after the field declarations, so this block runs once all of them exist, and
         * before any query can read them.
         */
        init {
            initProfileLocations()
        }
    }
}
