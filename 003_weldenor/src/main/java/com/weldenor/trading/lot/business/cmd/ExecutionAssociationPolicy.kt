/*
 * Stateless rules for execution records from the TWS and Flex sources. They work out how much of
 * an execution's quantity is not yet taken by associations, and whether a split, merge or grouping
 * of entries is allowed. Each function reads only its arguments, so they can be called in any
 * order.
 */
package com.weldenor.trading.lot.business.cmd

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.IbFlexExecutionDB
import com.weldenor.trading.lot.business.entity.IbTwsExecutionDB
import kotlin.uuid.Uuid

object ExecutionAssociationPolicy {

    /**
     * Sums the association quantities and subtracts that from the execution quantity. For example,
     * a quantity of 100 with associations of 60 and 50 gives -10, which is returned as 0, while a
     * quantity of -100 with one association of -30 gives -70.
     */
    fun remainingQuantity(tws: IbTwsExecutionDB): XBigNum {
        val used = tws.getAssociations().fold(XBigNum.ZERO) { acc, a -> acc + a.quantity }
        val remaining = tws.getQuantity() - used
        // the remainder never crosses zero to the opposite sign of the quantity
        return when {
            tws.getQuantity() >= XBigNum.ZERO && remaining < XBigNum.ZERO -> XBigNum.ZERO
            tws.getQuantity() < XBigNum.ZERO && remaining > XBigNum.ZERO -> XBigNum.ZERO
            else -> remaining
        }
    }

    /**
     * Applies the same sum-and-clamp rule as the TWS overload, using the Flex quantity and
     * associations.
     */
    fun remainingQuantity(flex: IbFlexExecutionDB): XBigNum {
        val used = flex.associations.fold(XBigNum.ZERO) { acc, a -> acc + a.quantity }
        val remaining = flex.quantity - used
        return when {
            flex.quantity >= XBigNum.ZERO && remaining < XBigNum.ZERO -> XBigNum.ZERO
            flex.quantity < XBigNum.ZERO && remaining > XBigNum.ZERO -> XBigNum.ZERO
            else -> remaining
        }
    }

    fun canSplit(size: XBigNum?): Boolean {
        // The size must be present and nonzero, so negative sizes pass.
        return size != null && size != XBigNum.ZERO
    }

    /**
     * A merge needs at least two items, at least one existing association, and exactly one
     * distinct TWS and one distinct Flex uuid; null counts as an element, so a set holding only
     * null passes.
     */
    fun canMerge(count: Int, anyHasAssociation: Boolean, twsUuids: Set<Uuid?>, flexUuids: Set<Uuid?>): Boolean {
        if (count < 2) return false
        if (!anyHasAssociation) return false
        if (twsUuids.size != 1) return false
        if (flexUuids.size != 1) return false
        return true
    }

    fun canGroup(
        tws1: IbTwsExecutionDB?, flex1: IbFlexExecutionDB?, isGroup1: Boolean, size1: XBigNum?,
        tws2: IbTwsExecutionDB?, flex2: IbFlexExecutionDB?, isGroup2: Boolean, size2: XBigNum?,
    ): Boolean {
        // Entries that are already groups are never grouped again.
        if (isGroup1 || isGroup2) return false

        // The pair must be one TWS and one Flex entry, in either slot order; if both slots hold
        // both kinds, the tws1/flex2 pairing wins.
        val twsEntry = when {
            tws1 != null && flex2 != null -> tws1
            tws2 != null && flex1 != null -> tws2
            else -> return false
        }
        // Identity comparison picks the Flex entry from the slot opposite the chosen TWS entry,
        // and the when above ensures that slot is non-null.
        val flexEntry = if (twsEntry === tws1) flex2!! else flex1!!

        if ((twsEntry.getSymbol()) != (flexEntry.symbol)) return false
        // Sizes compare by absolute value, so 5 and -5 match, and two null sizes also match.
        if (size1?.abs() != size2?.abs()) return false
        return true
    }
}
