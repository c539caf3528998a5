package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import java.time.Instant
import me.alllex.parsus.parser.*
import me.alllex.parsus.token.TokenMatch
import me.alllex.parsus.token.literalToken
import me.alllex.parsus.token.regexToken

object OrderTextParser : Grammar<OrderTree>() {
    init {
        // Whitespace between tokens is skipped
        regexToken("\\s+", ignored = true)
    }

    private val lbrace by literalToken("{")
    private val rbrace by literalToken("}")
    private val lbracket by literalToken("[")
    private val rbracket by literalToken("]")
    private val comma by literalToken(",")
    private val sideTok by regexToken("BUY|SELL")
    private val orderTypeTok by regexToken("MKT|LMT|STP")
    private val refKw by literalToken("REF")
    private val ocaKw by literalToken("OCA")
    private val ordersKw by literalToken("ORDERS")
    private val ifKw by literalToken("IF")
    private val andKw by literalToken("AND")
    /**
     * Matches "PRICE" alone or with a suffix such as "PRICE:BID". The whole text becomes the
     * parameter id.
     */
    private val priceTok by regexToken("PRICE(?::[A-Z_]+)?")
    private val timeTok by literalToken("TIME")
    private val afterTok by literalToken("AFTER")
    private val beforeTok by literalToken("BEFORE")
    private val operatorTok by regexToken(">=|<=")
    private val tifTok by regexToken("TIF:[^\\s{}]+")
    private val sessionTok by regexToken("SESSION:[^\\s{}]+")
    private val algoTok by regexToken("ALGO:[^\\s{}]+")
    /**
     * A sign is required, so "+5" matches here while a bare "5" is left for number.
     */
    private val signedInt by regexToken("[+-]\\d+")
    /**
     * The timestamp runs until whitespace, a brace, a bracket or a comma, so
     * "2024-01-02T10:00:00Z}" stops before the brace.
     */
    private val isoDateTime by regexToken("\\d{4}-\\d{2}-\\d{2}T[^\\s{}\\[\\],]+")
    private val number by regexToken("\\d+(?:\\.\\d+)?")
    private val quoted by regexToken("\"[^\"]*\"")
    /**
     * The lookaheads keep keyword words and prefixed tokens like TIF: from being read as a
     * contract name. Braces, brackets, commas and angle brackets are excluded so a name ends
     * before structure or operators.
     */
    private val atom by regexToken("(?!BUY\\b)(?!SELL\\b)(?!MKT\\b)(?!LMT\\b)(?!STP\\b)(?!REF\\b)(?!OCA\\b)(?!ORDERS\\b)(?!IF\\b)(?!AND\\b)(?!PRICE\\b)(?!TIME\\b)(?!AFTER\\b)(?!BEFORE\\b)(?!TIF:)(?!SESSION:)(?!ALGO:)[^\\s{}\\[\\],<>]+")

    private val numberText = number.text()
    private val quotedText = quoted.text()
    private val xnum = numberText.map { XBigNum(it) }
    /**
     * Only "BUY" maps to 0. The token admits nothing but BUY or SELL, so the other value is always
     * 1.
     */
    private val side = sideTok.text().map { if (it == "BUY") 0 else 1 }

    private val contractOrNull: Parser<Contract?> = parser {
        poll(atom)?.let { Contract(it.text) }
    }

    private val orderType: Parser<OrderType> = parser {
        // The token text must equal an OrderType constant name, or valueOf throws.
        OrderType.valueOf(orderTypeTok().text)
    }

    private val optionalExchange: Parser<String> = parser {
        // With no quoted exchange, the order defaults to "AUTO".
        poll(quotedText)?.removeSurrounding("\"") ?: "AUTO"
    }

    private val optionalTif: Parser<TimeInForce> = parser {
        toTif(poll(tifTok)?.text)
    }

    private val optionalSession: Parser<TradingHours> = parser {
        toSession(poll(sessionTok)?.text)
    }

    /**
     * The algo token is consumed so parsing can continue, and its text is dropped.
     */
    private val optionalAlgo: Parser<Unit> = parser {
        poll(algoTok)
        Unit
    }

    private val optionalRef: Parser<String> = parser {
        // After REF a quoted string is mandatory. Without REF the ref is empty.
        if (has(refKw)) quotedText().removeSurrounding("\"") else ""
    }

    private val condition: Parser<OrderCondition> = parser {
        if (has(timeTok)) {
            val comparison = if (has(afterTok)) "AFTER" else {
                beforeTok()
                "BEFORE"
            }
            val offset = signedInt().text.toInt()
            val isoTime = isoDateTime().text
            // Instant.parse throws on text that is not an ISO instant, including one with no zone.
            TimeCondition(comparison, offset, Instant.parse(isoTime))
        } else {
            val parameterId = priceTok().text
            val op = operatorTok().text
            val price = xnum()
            PriceCondition(parameterId, op, price)
        }
    }

    private val optionalConditions: Parser<List<OrderCondition>> = parser {
        val conditions = mutableListOf<OrderCondition>()
        if (has(ifKw)) {
            conditions += condition()
            while (has(andKw)) conditions += condition()
        }
        conditions
    }

    // The contract is supplied later, once the enclosing node has determined it
    private val simpleOrder: Parser<(Contract) -> Order> = parser {
        val orderSide = side()
        val type = orderType()
        optionalAlgo()
        val exchange = optionalExchange()
        val tif = optionalTif()
        val tradingHours = optionalSession()
        val quantity = xnum()
        val conditions = optionalConditions()
        val ref = optionalRef()
        val build: (Contract) -> Order = { contract ->
            Order(contract, orderSide, type, exchange, tif, tradingHours, quantity, conditions, ref)
        }
        build
    }

    override val root: Parser<OrderTree> = parser {
        nodeParser()()
    }

    // Maps a token parser to the matched text
    private fun Parser<TokenMatch>.text(): Parser<String> = map { it.text }

    private fun childElement(parentContract: Contract? = null): Parser<OrderTree> = parser {
        nodeParser(parentContract)()
    }

    private fun nodeParser(parentContract: Contract? = null): Parser<OrderTree> = parser {
        if (has(ocaKw)) {
            // Orders in an OCA group inherit the group's contract when they name none
            val contract = contractOrNull() ?: parentContract
            ordersKw()
            lbracket()
            // An OCA group needs at least one child. An empty list fails at the first element.
            val children = mutableListOf(childElement(contract)())
            while (has(comma)) children += childElement(contract)()
            rbracket()
            OcaNode(children)
        } else {
            lbrace()
            // The order's own contract wins, then the parent's, then NO_CONTRACT.
            val contract = contractOrNull() ?: parentContract ?: Contract.NO_CONTRACT
            val build = simpleOrder()
            val order = build(contract)
            rbrace()
            buildNode(order)
        }
    }
}
