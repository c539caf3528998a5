package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Serializes an [OrderTree] into canonical text format.
 *
 * The text format is optimized for minimal redundancy: contract information is inferred
 * from context (parent order, peer orders in composite) so each order line contains only
 * what differs.
 */
object OrderTextFormat {
    /** Formats a tree into its canonical multiline text representation. */
    fun format(tree: OrderTree): String = formatTree(tree, FormatContext.EMPTY, depth = 0).trimEnd()

    /** Convenience overload for formatting a [Order]. */
    fun format(order: Order): String = format(OrderTree.Single(order))

    private data class FormatContext(val contract: Contract?, val exchange: String?) {
        companion object {
            val EMPTY = FormatContext(contract = null, exchange = null)
        }
    }

    private fun formatTree(
        tree: OrderTree,
        context: FormatContext,
        depth: Int,
    ): String =
        when (tree) {
            is OrderTree.Single -> formatSingle(tree, context, depth)
            is OrderTree.Group -> formatGroup(tree, context, depth)
            is OrderTree.OcaGroup -> formatOcaGroup(tree, context, depth)
        }

    private fun formatSingle(
        single: OrderTree.Single,
        context: FormatContext,
        depth: Int,
    ): String {
        val indent = INDENT.repeat(depth)
        val order = single.order
        val orderLine = formatOrderLine(order, context)

        return if (single.children.isEmpty()) {
            "$indent$orderLine\n"
        } else {
            // Children use this order's contract/exchange as their context
            val newContext = contextFromOrder(order)
            val childrenText =
                single.children.joinToString("") { child ->
                    formatTree(child, newContext, depth + 1)
                }
            "$indent$orderLine {\n$childrenText$indent}\n"
        }
    }

    private fun formatGroup(
        group: OrderTree.Group,
        context: FormatContext,
        depth: Int,
    ): String =
        if (depth == 0 && group.children.size > 1) {
            // Top-level group: wrap in ORDERS { }
            val childrenText =
                group.children.joinToString("") { child ->
                    formatTree(child, context, depth + 1)
                }
            "ORDERS {\n$childrenText}\n"
        } else {
            // Nested group or single child without braces: transparent
            group.children.joinToString("") { child ->
                formatTree(child, context, depth)
            }
        }

    private fun formatOcaGroup(
        oca: OrderTree.OcaGroup,
        context: FormatContext,
        depth: Int,
    ): String {
        val indent = INDENT.repeat(depth)
        val childrenText =
            oca.children.joinToString("") { child ->
                formatTree(child, context, depth + 1)
            }
        // An OCA block keeps its caller's context, so its children infer contract and exchange
        // from the enclosing order rather than from one another.
        return "${indent}OCA {\n$childrenText$indent}\n"
    }

    private fun formatOrderLine(
        order: Order,
        context: FormatContext,
    ): String {
        // The fields are appended in a fixed order: side, quantity, contract, type, exchange, TIF,
        // session, algo, ref, then conditions. Omitted fields leave no gap in the output.
        val parts = mutableListOf<String>()

        // BUY or SELL
        parts.add(formatSide(order.quantity))

        // Quantity (absolute value)
        parts.add(formatQuantity(order.quantity))

        // Contract (may be empty if fully inferred)
        formatContract(order.legs, context).takeIf { it.isNotEmpty() }?.let(parts::add)

        // Order type
        parts.add(formatOrderType(order.orderType))

        // Exchange (if different from context)
        formatExchange(order.exchange, context).takeIf { it.isNotEmpty() }?.let(parts::add)

        // TIF (if not DAY)
        formatTif(order.tif).takeIf { it.isNotEmpty() }?.let(parts::add)

        // Trading hours (omit RTH as default)
        val hoursStr =
            when (order.tradingHours) {
                TradingHours.RTH -> ""
                TradingHours.RTH_PRE -> "SESSION:RTH+PRE"
                TradingHours.RTH_POST -> "SESSION:RTH+POST"
                TradingHours.EXT -> "SESSION:EXT"
            }
        hoursStr.takeIf { it.isNotEmpty() }?.let(parts::add)

        // Algo strategy
        formatAlgo(order.algoStrategy).takeIf { it.isNotEmpty() }?.let(parts::add)

        // Order ref
        formatRef(order.orderRef).takeIf { it.isNotEmpty() }?.let(parts::add)

        // Conditions
        formatConditions(order.conditions).takeIf { it.isNotEmpty() }?.let(parts::add)

        return parts.joinToString(" ")
    }

    /**
     * A single-leg order hands its bare contract to its children and a multi-leg order hands a
     * Combo, which lines the context up with what formatSingleLegContract and formatComboContract
     * compare against.
     */
    private fun contextFromOrder(order: Order): FormatContext {
        val contract =
            if (order.legs.size == 1) {
                order.legs[0].contract
            } else {
                Combo(order.legs)
            }
        return FormatContext(contract = contract, exchange = order.exchange)
    }

    private fun formatSide(quantity: XBigNum): String {
        // Zero is not greater than zero, so a zero quantity is written as SELL.
        return if (quantity > XBigNum.ZERO) "BUY" else "SELL"
    }

    /**
     * Quantity is printed without its sign because the side keyword already carries direction;
     * toMinScale drops trailing zeros, so a quantity of -100.00 comes out as "SELL 100".
     */
    private fun formatQuantity(quantity: XBigNum): String = quantity.abs().toMinScale().toString()

    private fun formatOrderType(orderType: OrderType): String =
        when (orderType) {
            is OrderType.Market -> "MKT"
            is OrderType.Limit -> "LMT ${orderType.limitPrice.toMinScale()}"
            is OrderType.Stop -> "STP ${orderType.stopPrice.toMinScale()}"
            is OrderType.StopLimit ->
                "STP ${orderType.stopPrice.toMinScale()} LMT ${orderType.limitPrice.toMinScale()}"
            is OrderType.Custom -> error("Custom OrderType not supported for formatting")
        }

    private fun formatExchange(
        exchange: String?,
        context: FormatContext,
    ): String {
        // A null exchange and SMART are both treated as the default and are printed as SMART only
        // when the parent context names a different exchange.
        if (exchange == null || exchange == "SMART") {
            return if (context.exchange == null || context.exchange == "SMART") "" else "SMART"
        }
        // An exchange equal to the parent's is omitted because children inherit it from the
        // context.
        if (exchange == context.exchange) return ""
        return exchange
    }

    private fun formatTif(tif: TimeInForce): String =
        when (tif) {
            is TimeInForce.DAY -> "" // Default, omit
            is TimeInForce.IOC -> "TIF:IOC"
            is TimeInForce.GTC -> "TIF:GTC"
            is TimeInForce.GTD -> "TIF:GTD:${tif.until}"
            is TimeInForce.Custom -> error("Custom TimeInForce not supported for formatting")
        }

    private fun formatAlgo(algo: AlgoStrategy?): String =
        when (algo) {
            null -> ""
            is AlgoStrategy.Adaptive -> {
                val priStr =
                    when (algo.priority) {
                        AlgoStrategy.Adaptive.Priority.PATIENT -> "PATIENT"
                        AlgoStrategy.Adaptive.Priority.NORMAL -> "NORMAL"
                        AlgoStrategy.Adaptive.Priority.URGENT -> "URGENT"
                    }
                "ALGO:ADAPTIVE:$priStr"
            }
            is AlgoStrategy.Custom -> "ALGO:CUSTOM:$algo"
        }

    private fun formatRef(orderRef: String?): String {
        if (orderRef == null) return ""
        return "REF \"$orderRef\""
    }

    private fun formatConditions(conditions: List<OrderCondition>): String {
        if (conditions.isEmpty()) return ""
        val condStr = conditions.joinToString(" AND ") { formatCondition(it) }
        return "IF $condStr"
    }

    private fun formatCondition(condition: OrderCondition): String =
        when (condition) {
            is OrderCondition.TimeAfter -> "TIME AFTER ${condition.instant}"
            is OrderCondition.TimeBefore -> "TIME BEFORE ${condition.instant}"
            is OrderCondition.PriceAbove ->
                formatPriceCondition(condition.price, ">=", condition.contract, condition.trigger)
            is OrderCondition.PriceBelow ->
                formatPriceCondition(condition.price, "<=", condition.contract, condition.trigger)
            is OrderCondition.Custom -> error("Custom OrderCondition not supported for formatting")
        }

    private fun formatPriceCondition(
        price: XBigNum,
        operator: String,
        contract: Contract?,
        trigger: PriceTrigger,
    ): String {
        // The trigger suffix is omitted for DEFAULT, so a non-default trigger prints as, for
        // example, "PRICE:LAST".
        val triggerStr = if (trigger == PriceTrigger.DEFAULT) "" else ":${trigger.name}"
        // A condition without a contract prints no symbol and so refers to the order's own
        // contract.
        val contractStr = contract?.symbol?.let { " $it" } ?: ""
        return "PRICE$triggerStr$contractStr $operator ${price.toMinScale()}"
    }

    private fun formatContract(
        legs: List<Leg>,
        context: FormatContext,
    ): String =
        if (legs.size == 1) {
            formatSingleLegContract(legs[0].contract, context)
        } else {
            formatComboContract(legs, context)
        }

    private fun formatSingleLegContract(
        contract: Contract,
        context: FormatContext,
    ): String {
        // At the top level there is no parent contract, so the full symbol is always written.
        val parentContract = context.contract ?: return contract.symbol

        // If same contract, omit entirely
        if (contract == parentContract) return ""

        // Check if we can use partial format for options
        if (contract is Option && parentContract is Option) {
            return formatPartialOption(contract, parentContract)
        }

        // Fallback to symbol
        return contract.symbol
    }

    private fun formatPartialOption(
        child: Option,
        parent: Option,
    ): String {
        // Different underlying: need full format
        if (child.underlying != parent.underlying) return child.symbol

        // Different trading class: use symbol for precision
        if (child.tradingClass != parent.tradingClass) return child.symbol

        // Different expiration: need full format
        if (child.expiration != parent.expiration) {
            // When the expiration differs, the expiration, right and strike are all written, since
            // the parent's expiration cannot be inferred.
            return "OPT ${child.expiration} ${formatRight(child.right)} ${child.strike.toMinScale()}"
        }

        // Same expiration, different right
        if (child.right != parent.right) {
            // The expiration is inherited from the parent, so only the right and strike are needed
            // here; a strike-only change uses the same form.
            return "${formatRight(child.right)} ${child.strike.toMinScale()}"
        }

        // Same expiration and right, different strike
        if (child.strike != parent.strike) {
            return "${formatRight(child.right)} ${child.strike.toMinScale()}"
        }

        // This shouldn't happen (same contract would have been caught above)
        return ""
    }

    private fun formatRight(right: Right): String =
        when (right) {
            Right.CALL -> "C"
            Right.PUT -> "P"
        }

    private fun formatComboContract(
        legs: List<Leg>,
        context: FormatContext,
    ): String {
        // Check if this matches the parent combo exactly
        val parentContract = context.contract
        // Comparing with the parent combo uses list equality, so the same legs in a different
        // order still print in full.
        if (parentContract is Combo && parentContract.legs == legs) return ""

        // Extract common prefix and format legs
        val commonPrefix = extractCommonPrefix(legs)
        val legStrings = legs.map { leg -> formatComboLeg(leg, commonPrefix) }

        return "$commonPrefix[${legStrings.joinToString(", ")}]"
    }

    private fun extractCommonPrefix(legs: List<Leg>): String {
        if (legs.isEmpty()) return ""

        val contracts = legs.map { it.contract }
        val allOptions = contracts.all { it is Option }

        if (!allOptions) {
            // For non-options, try to find common underlying
            val underlyings = contracts.map { it.getUnderlying() }.distinct()
            // A prefix is produced only when every leg shares one non-null underlying; any Combo
            // or Cfd leg yields null and therefore no prefix.
            return if (underlyings.size == 1 && underlyings[0] != null) {
                "${underlyings[0]!!.symbol} "
            } else {
                ""
            }
        }

        // All options: extract common underlying, tradingClass, expiration
        val options = contracts.filterIsInstance<Option>()
        val underlyings = options.map { it.underlying }.distinct()
        val tradingClasses = options.map { it.tradingClass }.distinct()
        val expirations = options.map { it.expiration }.distinct()

        val parts = mutableListOf<String>()

        // Add underlying
        if (underlyings.size == 1 && tradingClasses.size == 1) {
            val underlying = underlyings[0]
            parts.add(underlying.symbol)

            // Add tradingClass as suffix if common and different from underlying ticker
            if (tradingClasses.size == 1) {
                val tc = tradingClasses[0]
                // The trading class is written only when it differs from the underlying ticker, so
                // a class equal to the ticker stays implicit.
                if (tc != underlying.tickerSymbol) {
                    parts.add("/$tc")
                }

                // Add expiration if common
                if (expirations.size == 1) {
                    // The expiration is added only when both the underlying and the trading class
                    // are shared, because the leg formatter treats "OPT" in the prefix as meaning
                    // the legs need only right and strike.
                    parts.add(" OPT ${expirations[0]}")
                }
            }
        }

        // A non-empty prefix ends in a space so it can sit straight before the "[" in
        // formatComboContract.
        return if (parts.isEmpty()) "" else parts.joinToString("") + " "
    }

    private fun Contract.getUnderlying(): Underlying? =
        when (this) {
            is Underlying -> this
            is Option -> underlying
            is Combo -> null
            is Cfd -> null
        }

    private fun formatComboLeg(
        leg: Leg,
        commonPrefix: String,
    ): String {
        val qty = leg.quantity
        // Positive leg quantities get an explicit "+", while negatives already print their own
        // "-", so a leg of 2 prints "+2" and -1 prints "-1".
        val sign = if (qty > 0) "+" else ""
        val qtyStr = "$sign$qty"

        val contractStr = formatLegContract(leg.contract, commonPrefix)

        return if (contractStr.isEmpty()) {
            qtyStr
        } else {
            "$qtyStr $contractStr"
        }
    }

    private fun formatLegContract(
        contract: Contract,
        commonPrefix: String,
    ): String {
        // The match is by substring, so a leg whose symbol appears anywhere inside the prefix is
        // omitted, not only the one the prefix was built from.
        if (contract !is Option) {
            // Non-option: use full symbol if different from what's in prefix
            return if (commonPrefix.contains(contract.symbol)) "" else contract.symbol
        }

        // For options, determine what level of info to show
        val hasUnderlying = commonPrefix.isNotEmpty()
        // This is a substring test on the prefix text, so a symbol or trading class that itself
        // contains "OPT" would be taken as a shared expiration.
        val hasExpiration = commonPrefix.contains("OPT")

        return when {
            !hasUnderlying -> contract.symbol // No common prefix, use symbol
            !hasExpiration ->
                "OPT ${contract.expiration} ${formatRight(contract.right)} ${contract.strike.toMinScale()}"
            else -> {
                // Has underlying and expiration in prefix, just show right and strike
                "${formatRight(contract.right)} ${contract.strike.toMinScale()}"
            }
        }
    }

    private const val INDENT = "    "
}
