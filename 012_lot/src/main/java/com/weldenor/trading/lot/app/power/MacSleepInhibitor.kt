/*
 * Keeps a macOS sleep-preventing power assertion open between acquire and release. Construction
 * loads both frameworks, binds the three native functions and creates both CFStrings once, so a
 * missing library or symbol makes the constructor throw. acquire and release synchronize on the
 * instance and share assertionId, which is null whenever no assertion is held, so repeated calls
 * of either method change nothing.
 */
package com.weldenor.trading.lot.app.power

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import mu.KotlinLogging

/**
 * Hält eine macOS-Power-Assertion aktiv, die den Systemschlaf verhindert
 * (IOKit `IOPMAssertionCreateWithName`, Typ `PreventUserIdleSystemSleep`).
 *
 * Anbindung über Panama FFM: statischer Downcall auf IOKit.
 * Freigabe über `IOPMAssertionRelease`.
 */
internal class MacSleepInhibitor : SleepInhibitor {

    /**
     * The shared arena owns the library lookups and the C strings passed to
     * CFStringCreateWithCString. It is not closed in this class, so these stay valid for the
     * object's lifetime.
     */
    private val arena = Arena.ofShared()
    private val linker = Linker.nativeLinker()

    private val ioKit = SymbolLookup.libraryLookup(
        "/System/Library/Frameworks/IOKit.framework/IOKit", arena,
    )
    private val coreFoundation = SymbolLookup.libraryLookup(
        "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation", arena,
    )

    // CFStringRef CFStringCreateWithCString(CFAllocatorRef, const char*, CFStringEncoding)
    private val cfStringCreateWithCString = linker.downcallHandle(
        coreFoundation.findOrThrow("CFStringCreateWithCString"),
        FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        ),
    )

    // IOReturn IOPMAssertionCreateWithName(CFStringRef type, IOPMAssertionLevel, CFStringRef name, IOPMAssertionID*)
    private val ioPmAssertionCreateWithName = linker.downcallHandle(
        ioKit.findOrThrow("IOPMAssertionCreateWithName"),
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    // IOReturn IOPMAssertionRelease(IOPMAssertionID)
    private val ioPmAssertionRelease = linker.downcallHandle(
        ioKit.findOrThrow("IOPMAssertionRelease"),
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
    )

    // Assertion-Type und -Name einmalig als CFString anlegen und behalten.
    private val assertionType: MemorySegment = cfString("PreventUserIdleSystemSleep")
    private val assertionName: MemorySegment = cfString("Lab of Trades: TWS connected")

    // Guarded by: this.
    private var assertionId: Int? = null

    @Synchronized
    override fun acquire(): Boolean {
        // If an assertion is already held, acquire reports success without creating a second one.
        if (assertionId != null) return true
        // The confined arena frees the out-parameter slot when use ends, after the ID has already
        // been read from it.
        val id = Arena.ofConfined().use { call ->
            val idOut = call.allocate(ValueLayout.JAVA_INT)
            // invokeExact requires the exact call signature, so the result is cast to Int to match
            // the JAVA_INT return in the descriptor.
            val result = ioPmAssertionCreateWithName.invokeExact(
                assertionType, K_IOPM_ASSERTION_LEVEL_ON, assertionName, idOut,
            ) as Int
            // IOReturn 0 = Erfolg
            if (result == 0) {
                idOut.get(ValueLayout.JAVA_INT, 0)
            } else {
                logger.warn { "IOPMAssertionCreateWithName fehlgeschlagen (IOReturn=$result)" }
                null
            }
        }
        // On failure id is null, so assertionId stays null and a later acquire tries again.
        assertionId = id
        return id != null
    }

    @Synchronized
    override fun release() {
        // The field is cleared before the native call, so a failed release is not retried and the
        // next acquire creates a new assertion.
        val id = assertionId ?: return
        assertionId = null
        val result = ioPmAssertionRelease.invokeExact(id) as Int
        if (result != 0) {
            logger.warn { "IOPMAssertionRelease fehlgeschlagen (IOReturn=$result)" }
        }
    }

    /** Legt einen C-String als CFString an (UTF-8). */
    private fun cfString(value: String): MemorySegment =
        cfStringCreateWithCString.invokeExact(
            MemorySegment.NULL,
            arena.allocateFrom(value),
            K_CF_STRING_ENCODING_UTF8,
        ) as MemorySegment

    companion object {
        private val logger = KotlinLogging.logger {}

        private const val K_CF_STRING_ENCODING_UTF8 = 0x08000100
        private const val K_IOPM_ASSERTION_LEVEL_ON = 255 // kIOPMAssertionLevelOn
    }
}
