/*
 * Parses a text order language into an OrderTree with the parsus grammar combinators. Tokens are
 * declared first, with whitespace skipped between them. Small parsers for side, order type,
 * exchange, time in force, session, reference and conditions are combined into larger ones. The
 * root reads either an ORDERS block of several child elements or a single child element. Child and
 * node parsing are delegated to ChildElementParser and NodeParser, each built with an empty set
 * and an optional parent contract.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Instant
import me.alllex.parsus.parser.*
import me.alllex.parsus.token.TokenMatch
import me.alllex.parsus.token.literalToken
import me.alllex.parsus.token.regexToken

object OrderTextParser : Grammar<OrderTree>() {
    init {
        // Whitespace between tokens is skipped
        regexToken("\\s+", ignored = true)
    }

    internal val lbrace by literalToken("{")
    internal val rbrace by literalToken("}")
    private val lbracket by literalToken("[")
    private val rbracket by literalToken("]")
    private val comma by literalToken(",")
    private val sideTok by regexToken("BUY|SELL")
    private val orderTypeTok by regexToken("MKT|LMT|STP")
    private val refKw by literalToken("REF")
    internal val ocaKw by literalToken("OCA")
    private val ordersKw by literalToken("ORDERS")
    internal val ifKw by literalToken("IF")
    internal val andKw by literalToken("AND")
    /**
     * Matches PRICE with an optional ":NAME" suffix, which the condition parser turns into the
     * price trigger.
     */
    private val priceTok by regexToken("PRICE(?::[A-Z_]+)?")
    private val timeTok by literalToken("TIME")
    private val afterTok by literalToken("AFTER")
    private val beforeTok by literalToken("BEFORE")
    private val operatorTok by regexToken(">=|<=")
    private val tifTok by regexToken("TIF:[^\\s{}]+")
    private val sessionTok by regexToken("SESSION:[^\\s{}]+")
    private val algoTok by regexToken("ALGO:[^\\s{}]+")
    private val signedInt by regexToken("[+-]\\d+")
    /**
     * Takes a date, then T, then everything up to whitespace, a brace, a bracket or a comma;
     * Instant.parse checks the full timestamp later.
     */
    private val isoDateTime by regexToken("\\d{4}-\\d{2}-\\d{2}T[^\\s{}\\[\\],]+")
    private val number by regexToken("\\d+(?:\\.\\d+)?")
    private val quoted by regexToken("\"[^\"]*\"")
    /**
     * The lookaheads keep keywords and the TIF:, SESSION: and ALGO: prefixes out of atom, so
     * "AAPL" matches but "LMT" does not; whitespace, braces, brackets, commas and angle brackets
     * end an atom.
     */
    private val atom by regexToken("(?!BUY\\b)(?!SELL\\b)(?!MKT\\b)(?!LMT\\b)(?!STP\\b)(?!REF\\b)(?!OCA\\b)(?!ORDERS\\b)(?!IF\\b)(?!AND\\b)(?!PRICE\\b)(?!TIME\\b)(?!AFTER\\b)(?!BEFORE\\b)(?!TIF:)(?!SESSION:)(?!ALGO:)[^\\s{}\\[\\],<>]+")

    private val numberText = number.text()
    private val quotedText = quoted.text()
    internal val xnum = numberText.map { XBigNum(it) }
    /**
     * BUY maps to 0 and SELL to 1.
     */
    internal val side = sideTok.text().map { if (it == "BUY") 0 else 1 }

    internal val contractOrNull: Parser<Contract?> = parser {
        // poll consumes nothing and returns null when the next token is not an atom, so the
        // contract is simply absent.
        poll(atom)?.let { Contract.fromSymbol(it.text) }
    }

    /**
     * After a stop price, a LMT token is consumed only if present: "STP 100 LMT 101" gives
     * StopLimit(100, 101), while "STP 100" gives Stop(100).
     */
    internal val orderType: Parser<OrderType> = parser {
        // LMT and STP carry their price; "STP x LMT y" is a stop-limit order.
        when (orderTypeTok().text) {
            "MKT" -> OrderType.Market
            "LMT" -> OrderType.Limit(xnum())
            else -> xnum().let { stop -> if (poll(orderTypeTok)?.text == "LMT") OrderType.StopLimit(stop, xnum()) else OrderType.Stop(stop) }
        }
    }

    internal val optionalExchange: Parser<String?> = parser {
        // With no exchange, the order has none (SMART routing).
        poll(atom)?.text
    }

    internal val optionalTif: Parser<TimeInForce> = parser {
        toTif(poll(tifTok)?.text)
    }

    internal val optionalSession: Parser<TradingHours> = parser {
        toSession(poll(sessionTok)?.text)
    }

    internal val optionalAlgo: Parser<Unit> = parser {
        poll(algoTok)
        Unit
    }

    internal val optionalRef: Parser<String> = parser {
        // After REF a quoted string is required and its quotes are stripped, so REF "a1" gives a1;
        // without REF the result is the empty string.
        if (has(refKw)) quotedText().removeSurrounding("\"") else ""
    }

    internal val condition: Parser<OrderCondition> = parser {
        if (has(timeTok)) {
            val comparison = if (has(afterTok)) "AFTER" else {
                // After TIME, either AFTER or BEFORE must follow, or parsing fails here.
                beforeTok()
                "BEFORE"
            }
            val isoTime = isoDateTime().text
            // Instant.parse throws on a timestamp the regex accepted but that is not a valid
            // instant.
            if (comparison == "AFTER") OrderCondition.TimeAfter(Instant.parse(isoTime)) else OrderCondition.TimeBefore(Instant.parse(isoTime))
        } else {
            // "PRICE:LAST" yields LAST and a bare "PRICE" yields DEFAULT; valueOf throws on a name
            // that is not a PriceTrigger constant.
            val trigger = priceTok().text.substringAfter(":", "DEFAULT").let { PriceTrigger.valueOf(it) }
            val contract = contractOrNull()
            val op = operatorTok().text
            val price = xnum()
            // ">=" yields PriceAbove and "<=" yields PriceBelow.
            if (op == ">=") OrderCondition.PriceAbove(price, contract, trigger) else OrderCondition.PriceBelow(price, contract, trigger)
        }
    }

    internal val optionalConditions: Parser<List<OrderCondition>> = parser {
        val conditions = mutableListOf<OrderCondition>()
        if (has(ifKw)) {
            conditions += condition()
            // Further conditions are joined with AND; without IF the list stays empty.
            while (has(andKw)) conditions += condition()
        }
        conditions
    }

    // The contract is supplied later, once the enclosing node has determined it
    internal val simpleOrder: Parser<(Contract?) -> Order> = SpecialOrderParser(emptySet())

    override val root: Parser<OrderTree> = parser {
        // "ORDERS { ... }" wraps several orders placed together; otherwise one order (tree) or OCA block.
        if (has(ordersKw)) {
            lbrace()
            val children = mutableListOf<OrderTree>()
            // A fresh child parser is built and run on each pass, and the loop stops once "}" is
            // consumed; if the brace never comes, the child parser fails at end of input.
            while (poll(rbrace) == null) children += childElement()()
            OrderTree.Group(children)
        } else childElement()()
    }

    // Maps a token parser to the matched text
    private fun Parser<TokenMatch>.text(): Parser<String> = map { it.text }

    /**
     * The parent contract defaults to null at the top level.
     */
    internal fun childElement(parentContract: Contract? = null): Parser<OrderTree> =
        ChildElementParser(emptySet(), parentContract)

    internal fun nodeParser(parentContract: Contract? = null): Parser<OrderTree> =
        NodeParser(emptySet(), parentContract)
}
