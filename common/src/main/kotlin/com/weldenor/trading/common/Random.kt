package com.weldenor.trading.common

import kotlin.random.Random

/**
 * 62 symbols, about 5.95 bits per character.
 */
private val RANDOM_STRING_CHARS: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

/** Random string of [length] letters and digits, drawn with Kotlin's default [Random]. */
fun randomStringByKotlinRandom(length: Int): String =
    (1..length).map { RANDOM_STRING_CHARS[Random.nextInt(RANDOM_STRING_CHARS.size)] }.joinToString("")
