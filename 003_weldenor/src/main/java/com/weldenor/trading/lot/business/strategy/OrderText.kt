package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderTextParser
import com.weldenor.trading.common.contract.OrderTree

import me.alllex.parsus.parser.ParsedValue

/**
 * Parse order text to an [OrderTree]; `null` if the text does not parse.
 * Thin delegator over [OrderTextParser].
 */
fun parseOrderTreeOrNull(text: String): OrderTree? =
    (OrderTextParser.parse(text) as? ParsedValue<*>)?.value as OrderTree?
