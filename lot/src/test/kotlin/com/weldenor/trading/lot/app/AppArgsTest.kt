package com.weldenor.trading.lot.app

import com.github.ajalt.clikt.parsers.CommandLineParser
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * A newer preloader may pass options this version does not know: they are taken as ignored
 * arguments and the known ones are still read. Parsed without running the command, which would
 * launch JavaFX.
 */
class AppArgsTest {

    /**
     * Only parsing is exercised; args holds the finalized values afterwards.
     */
    private fun parse(vararg argv: String): AppArgs = AppArgs().also { args ->
        // run with an empty action: parses and finalizes every option, but leaves run() alone.
        CommandLineParser.run(CommandLineParser.parse(args, argv.toList()).invocation) { }
    }

    @Test
    fun `unknown options are accepted and known ones are read`() {
        // A flag without a value must not swallow the "--channel" after it. The "=" form stays one
        // ignored argument.
        val args = parse("--app-home", "/tmp/lot-home", "--future-flag", "--channel", "dev", "--future-option=1")

        assertEquals(Path.of("/tmp/lot-home"), args.appHome)
        assertEquals("dev", args.channel)
        // An option that is not passed stays null instead of taking a default.
        assertNull(args.platform)
        assertEquals(listOf("--future-flag", "--future-option=1"), args.ignoredArguments)
    }

    @Test
    fun `no arguments at all leave every option unset`() {
        // An empty argv is a valid start.
        val args = parse()

        assertNull(args.appHome)
        assertNull(args.configFile)
        assertEquals(emptyList(), args.ignoredArguments)
    }
}
