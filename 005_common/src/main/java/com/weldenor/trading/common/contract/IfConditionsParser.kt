/*
 * Parses an optional leading IF clause into a list of order conditions, one per AND-separated
 * condition.
 */
package com.weldenor.trading.common.contract

import me.alllex.parsus.parser.ParserImpl
import me.alllex.parsus.parser.ParsingScope
import me.alllex.parsus.parser.poll
import me.alllex.parsus.token.Token

class IfConditionsParser(firstTokens: Set<Token>) : ParserImpl<List<OrderCondition>>(firstTokens = firstTokens) {
    // <ifConditions> ::= "IF" <condition> { "AND" <condition> }
    //                  | ""
    override suspend fun ParsingScope.parse(): List<OrderCondition> {
        // Without a leading IF, the clause counts as absent and yields an empty list.
        if (poll(OrderTextParser.ifKw) == null)
            return emptyList()

        val firstCondition = OrderTextParser.condition()
        val conditions = mutableListOf(firstCondition)

        // The loop ends at the first token that is not AND.
        while (poll(OrderTextParser.andKw) != null) {
            val nextCondition = OrderTextParser.condition()
            conditions.add(nextCondition)
        }
        return conditions
    }
}
