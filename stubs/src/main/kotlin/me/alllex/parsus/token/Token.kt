// Stand-in for the token part of the parser-combinator library parsus (me.alllex.parsus), which no
// reachable registry serves. Only what 005_common's order-text parser uses; tokens are matched where the
// grammar asks for them (scannerless), after skipping the grammar's ignored tokens.
package me.alllex.parsus.token

import java.util.regex.Pattern
import kotlin.reflect.KProperty
import me.alllex.parsus.parser.Parser
import me.alllex.parsus.parser.ParsingScope

/** A token: matches a piece of text at a position. As a parser it yields the [TokenMatch]. */
abstract class Token(val name: String?, val ignored: Boolean) : Parser<TokenMatch> {

    /** Length of the match of this token at [offset] of [input], or 0 when it does not match there. */
    abstract fun match(input: CharSequence, offset: Int): Int

    override val firstTokens: Set<Token> get() = setOf(this)

    override suspend fun ParsingScope.parse(): TokenMatch = matchToken(this@Token)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Token = this
}

class LiteralToken(val text: String, name: String? = null, ignored: Boolean = false) : Token(name, ignored) {
    override fun match(input: CharSequence, offset: Int): Int =
        if (input.length - offset >= text.length && input.regionMatches(offset, text, 0, text.length)) text.length else 0

    override fun toString(): String = name ?: "'$text'"
}

class RegexToken(pattern: String, name: String? = null, ignored: Boolean = false) : Token(name, ignored) {
    private val regex: Pattern = Pattern.compile(pattern)

    override fun match(input: CharSequence, offset: Int): Int {
        val matcher = regex.matcher(input)
        matcher.region(offset, input.length)
        matcher.useTransparentBounds(true)
        matcher.useAnchoringBounds(false)
        return if (matcher.lookingAt()) matcher.end() - offset else 0
    }

    override fun toString(): String = name ?: "/${regex.pattern()}/"
}

/** A match of [token] in [input] from [offset] with [length] characters. */
data class TokenMatch(val token: Token, val offset: Int, val length: Int, val input: CharSequence) {
    val text: String get() = input.subSequence(offset, offset + length).toString()
}

fun literalToken(text: String, name: String? = null, ignored: Boolean = false): Token = LiteralToken(text, name, ignored)

fun regexToken(pattern: String, name: String? = null, ignored: Boolean = false): Token = RegexToken(pattern, name, ignored)
