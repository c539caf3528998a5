package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Abbreviated text format for Orders.
 * Format: `SIDE QTY CONTRACT TYPE [EXCH] [TIF] [SESSION] [ALGO] [REF] [IF COND]`
 * For order trees, nests children in braces with 4-space indentation.
 */
object OrderTextFormat {

    /**
     * trimEnd drops the final newline every tree branch appends, so a single order formats as one
     * line with no terminator.
     */
    fun format(tree: OrderTree): String = formatTree(tree, FormatContext.EMPTY, 0).trimEnd()

    fun format(order: Order): String = format(OrderTree.Single(order))

    private data class FormatContext(
        val contract: Contract?,
        val exchange: String?
    ) {
        companion object {
            val EMPTY = FormatContext(null, null)
        }
    }

    private fun formatTree(tree: OrderTree, context: FormatContext, depth: Int): String =
        when (tree) {
            is OrderTree.Single -> formatSingle(tree, context, depth)
            is OrderTree.Group -> formatGroup(tree, context, depth)
            is OrderTree.OcaGroup -> formatOcaGroup(tree, context, depth)
        }

    private fun formatSingle(single: OrderTree.Single, context: FormatContext, depth: Int): String {
        val indent = INDENT.repeat(depth)
        val order = single.order
        val orderLine = formatOrderLine(order, context)

        return if (single.children.isEmpty()) {
            indent + orderLine + "\n"
        } else {
            val newContext = contextFromOrder(order)
            val childrenText = single.children.joinToString("") { child ->
                formatTree(child, newContext, depth + 1)
            }
            indent + orderLine + " {\n" + childrenText + indent + "}\n"
        }
    }

    private fun formatGroup(group: OrderTree.Group, context: FormatContext, depth: Int): String {
        // Only a root group with several children gets an ORDERS wrapper; nested or single-child
        // groups are flattened into the parent's depth.
        if (depth == 0 && group.children.size > 1) {
            // Top-level wrapper with multiple concurrent orders
            val childrenText = group.children.joinToString("") { child ->
                formatTree(child, context, depth + 1)
            }
            return "ORDERS {\n" + childrenText + "}\n"
        }
        // Single child or nested: just format children at same depth
        return group.children.joinToString("") { child ->
            formatTree(child, context, depth)
        }
    }

    /**
     * OCA children keep the outer context, so contract elision inside OCA is relative to the order
     * enclosing the OCA block.
     */
    private fun formatOcaGroup(oca: OrderTree.OcaGroup, context: FormatContext, depth: Int): String {
        val indent = INDENT.repeat(depth)
        val childrenText = oca.children.joinToString("") { child ->
            formatTree(child, context, depth + 1)
        }
        return indent + "OCA {\n" + childrenText + indent + "}\n"
    }

    private fun formatOrderLine(order: Order, context: FormatContext): String {
        val parts = mutableListOf<String>()

        parts.add(formatSide(order.quantity))
        parts.add(formatQuantity(order.quantity))
        val contractStr = formatContract(order.legs, context)
        if (contractStr.isNotEmpty()) parts.add(contractStr)
        parts.add(formatOrderType(order.orderType))

        val exchCode = formatExchange(order.exchange, context)
        if (exchCode.isNotEmpty()) parts.add(exchCode)

        val tifCode = formatTif(order.tif)
        if (tifCode.isNotEmpty()) parts.add(tifCode)

        // RTH is the default session and emits no code, matching how DAY is handled for time in
        // force.
        val sessionCode = when (order.tradingHours) {
            TradingHours.RTH -> ""
            TradingHours.RTH_PRE -> "SESSION:RTH+PRE"
            TradingHours.RTH_POST -> "SESSION:RTH+POST"
            TradingHours.EXT -> "SESSION:EXT"
        }
        if (sessionCode.isNotEmpty()) parts.add(sessionCode)

        val algoCode = formatAlgo(order.algoStrategy)
        if (algoCode.isNotEmpty()) parts.add(algoCode)

        val refCode = formatRef(order.orderRef)
        if (refCode.isNotEmpty()) parts.add(refCode)

        val condCode = formatConditions(order.conditions)
        if (condCode.isNotEmpty()) parts.add(condCode)

        return parts.joinToString(" ")
    }

    /**
     * Derive the formatting context from an order's own contract and exchange.
     * Used when descending into children — elides redundant contract/exchange info.
     */
    private fun contextFromOrder(order: Order): FormatContext {
        // A multi-leg order becomes a Combo built from its own legs, so a child with the identical
        // leg list compares equal in formatComboContract and its contract is elided.
        val contract = if (order.legs.size == 1) order.legs[0].contract else Combo(order.legs)
        return FormatContext(contract, order.exchange)
    }

    /**
     * Sign of quantity encodes side: positive is BUY, zero or negative is SELL; formatQuantity
     * then prints the absolute value, e.g. -5 gives "SELL 5".
     */
    private fun formatSide(quantity: XBigNum): String =
        if (quantity > XBigNum.ZERO) "BUY" else "SELL"

    private fun formatQuantity(quantity: XBigNum): String =
        quantity.abs().toMinScale().toString()

    private fun formatOrderType(orderType: OrderType): String =
        when (orderType) {
            is OrderType.Market -> "MKT"
            is OrderType.Limit -> "LMT ${orderType.limitPrice.toMinScale()}"
            is OrderType.Stop -> "STP ${orderType.stopPrice.toMinScale()}"
            is OrderType.StopLimit -> "STP ${orderType.stopPrice.toMinScale()} LMT ${orderType.limitPrice.toMinScale()}"
            is OrderType.Custom -> error("Custom OrderType not supported for formatting")
        }

    /**
     * Exchange code — elided when it matches the context's exchange,
     * or is SMART.
     */
    private fun formatExchange(exchange: String?, context: FormatContext): String =
        when {
            // SMART is treated as the default routing and never printed, even when the parent
            // context names another exchange.
            exchange == null || exchange == "SMART" -> ""
            // A child on the parent's exchange omits it; the context exchange is the parent's raw
            // value, so a SMART parent still elides SMART children.
            exchange == context.exchange -> ""
            else -> exchange
        }

    private fun formatTif(tif: TimeInForce): String =
        when (tif) {
            // DAY is the default TIF — no code emitted
            is TimeInForce.DAY -> ""
            is TimeInForce.GTC -> "TIF:GTC"
            is TimeInForce.IOC -> "TIF:IOC"
            is TimeInForce.GTD -> "TIF:GTD:${tif.until}"
            is TimeInForce.Custom -> error("Custom TimeInForce not supported for formatting")
        }

    private fun formatAlgo(algo: AlgoStrategy?): String =
        when (algo) {
            null -> ""
            is AlgoStrategy.Adaptive -> {
                val priorityStr = when (algo.priority) {
                    AlgoStrategy.Adaptive.Priority.PATIENT -> "PATIENT"
                    AlgoStrategy.Adaptive.Priority.NORMAL -> "NORMAL"
                    AlgoStrategy.Adaptive.Priority.URGENT -> "URGENT"
                }
                "ALGO:ADAPTIVE:$priorityStr"
            }
            is AlgoStrategy.Custom -> "ALGO:CUSTOM:$algo"
        }

    /**
     * The reference is wrapped in quotes as-is; quotes inside orderRef are not escaped.
     */
    private fun formatRef(orderRef: String?): String =
        if (orderRef == null) "" else "REF \"$orderRef\""

    private fun formatConditions(conditions: List<OrderCondition>): String =
        if (conditions.isEmpty()) ""
        else "IF " + conditions.map { formatCondition(it) }.joinToString(" AND ")

    private fun formatCondition(condition: OrderCondition): String =
        when (condition) {
            is OrderCondition.TimeAfter -> "TIME AFTER ${condition.instant}"
            is OrderCondition.TimeBefore -> "TIME BEFORE ${condition.instant}"
            is OrderCondition.PriceAbove -> formatPriceCondition(
                condition.price, ">=", condition.contract, condition.trigger
            )
            is OrderCondition.PriceBelow -> formatPriceCondition(
                condition.price, "<=", condition.contract, condition.trigger
            )
            is OrderCondition.Custom -> error("Custom OrderCondition not supported for formatting")
        }

    private fun formatPriceCondition(
        price: XBigNum,
        operator: String,
        contract: Contract?,
        trigger: PriceTrigger
    ): String {
        // DEFAULT trigger type is implicit — no code emitted
        val triggerStr = if (trigger == PriceTrigger.DEFAULT) "" else ":${trigger.name}"
        val contractStr = contract?.symbol?.let { " $it" } ?: ""
        return "PRICE$triggerStr$contractStr $operator ${price.toMinScale()}"
    }

    // -- Contract formatting --

    private fun formatContract(legs: List<Leg>, context: FormatContext): String =
        if (legs.size == 1) {
            formatSingleLegContract(legs[0].contract, context)
        } else {
            formatComboContract(legs, context)
        }

    private fun formatSingleLegContract(contract: Contract, context: FormatContext): String {
        val parentContract = context.contract
            ?: return contract.symbol  // no parent context: full symbol

        return when {
            // Relies on data equality of Contract; an exact match prints nothing, so the child
            // line carries no contract part.
            contract == parentContract -> ""  // identical to parent: elide
            contract is Option && parentContract is Option -> formatPartialOption(contract, parentContract)
            else -> contract.symbol  // different type or combo parent: full symbol
        }
    }

    /**
     * Format an option contract showing only the parts that differ from the parent.
     * The hierarchy is: underlying → tradingClass → expiration → right → strike.
     * A sub-level only appears when it differs. Once a level differs, all levels below
     * also show (since they're meaningless without the parent levels).
     */
    private fun formatPartialOption(child: Option, parent: Option): String {
        // Underlying and tradingClass differences fall back to the full symbol, because a partial
        // form cannot name a different chain.
        if (child.underlying != parent.underlying) {
            // Different underlying: show full symbol
            return child.symbol
        }
        if (child.tradingClass != parent.tradingClass) {
            // Same underlying, different tradingClass: show full symbol
            return child.symbol
        }
        if (child.expiration != parent.expiration) {
            // Same underlying+tc, different expiration: show OPT {exp} {right} {strike}
            return "OPT ${child.expiration} ${formatRight(child.right)} ${child.strike.toMinScale()}"
        }
        if (child.right != parent.right) {
            // Same up to expiration, different right: show {right} {strike}
            return "${formatRight(child.right)} ${child.strike.toMinScale()}"
        }
        // Right is compared first, so a strike-only difference still prints the right; the pair "C
        // 4500" is needed to stay parseable on its own.
        if (child.strike != parent.strike) {
            // Same up to right, different strike: show {right} {strike}
            return "${formatRight(child.right)} ${child.strike.toMinScale()}"
        }
        // All compared levels identical: nothing to show
        return ""
    }

    private fun formatRight(right: Right): String =
        when (right) {
            Right.CALL -> "C"
            Right.PUT -> "P"
        }

    private fun formatComboContract(legs: List<Leg>, context: FormatContext): String {
        // If parent is a Combo with the same legs, elide
        val parentContract = context.contract
        // Leg lists are compared by list equality, so the same legs in a different order do not
        // match and the full combo is printed.
        if (parentContract is Combo && parentContract.legs == legs) {
            return ""
        }

        val commonPrefix = extractCommonPrefix(legs)
        val legStrings = legs.map { leg -> formatComboLeg(leg, commonPrefix) }
        return "$commonPrefix[${legStrings.joinToString(", ")}]"
    }

    private fun extractCommonPrefix(legs: List<Leg>): String {
        if (legs.isEmpty()) return ""

        val contracts = legs.map { it.contract }
        val allOptions = contracts.all { it is Option }

        if (!allOptions) {
            // Only show underlying if there's a single shared one
            val underlyings = contracts.map { getUnderlying(it) }.distinct()
            // Mixed leg types still share a prefix when every leg resolves to the same underlying;
            // any Combo or Cfd leg yields null and suppresses it.
            return if (underlyings.size == 1 && underlyings[0] != null) "${underlyings[0]!!.symbol} " else ""
        }

        val options = contracts.filterIsInstance<Option>()
        val underlyings = options.map { it.underlying }.distinct()
        val tradingClasses = options.map { it.tradingClass }.distinct()
        val expirations = options.map { it.expiration }.distinct()

        val parts = mutableListOf<String>()

        // Single underlying for all option legs?
        if (underlyings.size == 1) {
            val underlying = underlyings[0]
            parts.add(underlying.symbol)

            // Single tradingClass?
            if (tradingClasses.size == 1) {
                val tc = tradingClasses[0]
                // The "/tc" suffix is shown only when the trading class differs from the
                // underlying's ticker, e.g. "SPX/SPXW" but plain "SPX".
                if (tc != underlying.tickerSymbol) {
                    parts.add("/$tc")
                }

                // Single expiration (only checked when tradingClass is single)?
                if (expirations.size == 1) {
                    parts.add(" OPT ${expirations[0]}")
                }
            }
        }

        // The trailing space separates the prefix from the opening bracket, e.g. "SPX OPT
        // 2024-01-19 [" for legs sharing underlying and expiration.
        return if (parts.isEmpty()) "" else parts.joinToString("") + " "
    }

    private fun getUnderlying(contract: Contract): Underlying? =
        when (contract) {
            is Underlying -> contract
            is Option -> contract.underlying
            is Combo -> null
            is Cfd -> null
        }

    private fun formatComboLeg(leg: Leg, commonPrefix: String): String {
        // Negative quantities already carry "-" from toString, so only positives get an explicit
        // "+", giving e.g. "+1" and "-2".
        val sign = if (leg.quantity > 0) "+" else ""
        val qty = "$sign${leg.quantity}"
        val contract = leg.contract

        val contractPart = formatLegContract(contract, commonPrefix)
        return if (contractPart.isEmpty()) qty else "$qty $contractPart"
    }

    private fun formatLegContract(contract: Contract, commonPrefix: String): String {
        if (contract !is Option) {
            // For non-option combo legs, show full symbol if not covered by prefix
            return if (commonPrefix.contains(contract.symbol)) "" else contract.symbol
        }

        // Determine how much is covered by the common prefix
        val hasUnderlying = commonPrefix.isNotEmpty()
        // Coverage is detected by searching the prefix text: "OPT" appears only when
        // extractCommonPrefix found one shared expiration, and an empty prefix means no shared
        // underlying.
        val hasExpiration = commonPrefix.contains("OPT")
        val hasTradingClass = contract.tradingClass == contract.underlying.tickerSymbol ||
            commonPrefix.contains("/${contract.tradingClass} ")

        return when {
            !hasUnderlying || !hasTradingClass -> contract.symbol  // no underlying or class prefix: full symbol
            !hasExpiration -> "OPT ${contract.expiration} ${formatRight(contract.right)} ${contract.strike.toMinScale()}"
            else -> "${formatRight(contract.right)} ${contract.strike.toMinScale()}"
        }
    }

    private const val INDENT = "    "
}
