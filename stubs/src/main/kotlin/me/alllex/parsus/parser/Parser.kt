// Stand-in for the parser part of the parser-combinator library parsus (me.alllex.parsus), which no
// reachable registry serves. Only what 005_common's order-text parser uses: a backtracking recursive-descent
// parser whose rules are suspend functions of a ParsingScope (they never suspend).
package me.alllex.parsus.parser

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import me.alllex.parsus.token.Token
import me.alllex.parsus.token.TokenMatch
import me.alllex.parsus.token.literalToken as newLiteralToken
import me.alllex.parsus.token.regexToken as newRegexToken

interface Parser<out T> {
    val firstTokens: Set<Token>
    suspend fun ParsingScope.parse(): T
}

abstract class ParserImpl<out T>(override val firstTokens: Set<Token> = emptySet()) : Parser<T>

/** Result of parsing: a [ParsedValue] or a [ParseError]. */
sealed class ParseResult<out T>

data class ParsedValue<out T>(val value: T) : ParseResult<T>()

/** Parsing failed at [offset]: [message] says what was expected there. */
data class ParseError(val offset: Int, val message: String) : ParseResult<Nothing>()

class ParseException(val error: ParseError) : RuntimeException("${error.message} at offset ${error.offset}")

/** Raised inside a rule when it does not match; caught by [ParsingScope.poll] or at the top. */
private class NoMatch(val offset: Int, val expected: String) : RuntimeException(null, null, false, false)

/** The state of one parse: the input, the position, and the ignored tokens to skip before each token. */
class ParsingScope internal constructor(
    val input: CharSequence,
    private val ignoredTokens: List<Token>,
) {
    var position: Int = 0
        internal set

    /** Runs [this] parser here; a failure propagates to the nearest [poll]. */
    suspend operator fun <R> Parser<R>.invoke(): R = parse()

    /** Matches [token] at the current position (after ignored tokens) and moves past it. */
    fun matchToken(token: Token): TokenMatch {
        val start = skipIgnored(position)
        val length = token.match(input, start)
        if (length == 0) throw NoMatch(start, token.toString())
        position = start + length
        return TokenMatch(token, start, length, input)
    }

    /** Tries [parser]; when it fails, nothing is consumed and null is returned. */
    suspend fun <R> tryParse(parser: Parser<R>): R? {
        val start = position
        return try {
            with(parser) { parse() }
        } catch (e: NoMatch) {
            position = start
            null
        }
    }

    /** Fails this rule with [message]. */
    fun fail(message: String): Nothing = throw NoMatch(skipIgnored(position), message)

    internal fun skipIgnored(from: Int): Int {
        var pos = from
        while (true) {
            val step = ignoredTokens.firstNotNullOfOrNull { t -> t.match(input, pos).takeIf { it > 0 } } ?: return pos
            pos += step
        }
    }

    internal companion object {
        fun <T> run(input: CharSequence, ignored: List<Token>, parser: Parser<T>): ParseResult<T> {
            val scope = ParsingScope(input, ignored)
            var outcome: Result<T>? = null
            val block: suspend ParsingScope.() -> T = {
                val value = with(parser) { parse() }
                val end = skipIgnored(position)
                if (end < input.length) throw NoMatch(end, "end of input")
                value
            }
            block.startCoroutine(scope, Continuation(EmptyCoroutineContext) { outcome = it })
            val result = checkNotNull(outcome) { "parser suspended" }
            return result.fold(
                onSuccess = { ParsedValue(it) },
                onFailure = { e -> if (e is NoMatch) ParseError(e.offset, "expected ${e.expected}") else throw e },
            )
        }
    }
}

/** Tries [parser]; null (and nothing consumed) when it does not match. */
suspend fun <R> ParsingScope.poll(parser: Parser<R>): R? = tryParse(parser)

/** Whether [parser] matches here; consumes it when it does. */
suspend fun ParsingScope.has(parser: Parser<*>): Boolean = tryParse(parser) != null

/** A parser from a rule written as code. */
fun <T> parser(firstTokens: Set<Token> = emptySet(), block: suspend ParsingScope.() -> T): Parser<T> =
    object : ParserImpl<T>(firstTokens) {
        override suspend fun ParsingScope.parse(): T = block()
    }

fun <T, R> Parser<T>.map(transform: (T) -> R): Parser<R> {
    val source = this
    return parser(firstTokens) { transform(source()) }
}

/**
 * A grammar: its tokens (the ones made here are registered; ignored ones are skipped between tokens) and
 * its [root] rule.
 */
abstract class Grammar<out T> {
    private val ignoredTokens = mutableListOf<Token>()

    abstract val root: Parser<T>

    fun regexToken(pattern: String, name: String? = null, ignored: Boolean = false): Token =
        newRegexToken(pattern, name, ignored).also { if (ignored) ignoredTokens += it }

    fun literalToken(text: String, name: String? = null, ignored: Boolean = false): Token =
        newLiteralToken(text, name, ignored).also { if (ignored) ignoredTokens += it }

    fun <R> parser(block: suspend ParsingScope.() -> R): Parser<R> = me.alllex.parsus.parser.parser(emptySet(), block)

    /** Parses the whole [input]. */
    fun parse(input: String): ParseResult<T> = ParsingScope.run(input, ignoredTokens, root)

    fun parseOrThrow(input: String): T = when (val result = parse(input)) {
        is ParsedValue -> result.value
        is ParseError -> throw ParseException(result)
    }
}
