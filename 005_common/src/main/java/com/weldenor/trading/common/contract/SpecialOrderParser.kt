package com.weldenor.trading.common.contract

import me.alllex.parsus.parser.ParserImpl
import me.alllex.parsus.parser.ParsingScope
import me.alllex.parsus.token.Token

/**
 * Parses one order text into a function that still needs a Contract, so the order can be built
 * once the contract is known or resolved.
 */
class SpecialOrderParser(firstTokens: Set<Token>) :
    ParserImpl<(Contract?) -> Order>(firstTokens = firstTokens) {

    override suspend fun ParsingScope.parse(): (Contract?) -> Order {
        val s = OrderTextParser.side()
        val qty = OrderTextParser.xnum()
        // The contract may be absent; SimpleOrderFactory then receives null and relies on the
        // Contract passed at call time.
        val c = OrderTextParser.contractOrNull()
        val ot = OrderTextParser.orderType()
        val ex = OrderTextParser.optionalExchange()
        val tif = OrderTextParser.optionalTif()
        val th = OrderTextParser.optionalSession()
        // The algo part is consumed but its value is not used
        OrderTextParser.optionalAlgo()
        // The reference and conditions must follow the session and algo parts, since each parser
        // consumes tokens in this order.
        val r = OrderTextParser.optionalRef()
        val conds = OrderTextParser.optionalConditions()

        // The side's sign decides the sign of the quantity
        val signedQty = if (s == 0) qty else -qty

        return SimpleOrderFactory(
            contract = c,
            quantity = signedQty,
            orderType = ot,
            tif = tif,
            exchange = ex,
            tradingHours = th,
            orderRef = r,
            conds = conds
        )
    }
}
