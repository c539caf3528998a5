/*
 * Keeps Windows awake by calling kernel32's SetThreadExecutionState through the Foreign Function &
 * Memory API. Both acquire and release go through call, which runs the native function on one
 * daemon executor thread and blocks for the result, so the flags are set and cleared on the same
 * thread.
 */
package com.weldenor.trading.lot.app.power

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import mu.KotlinLogging

/**
 * Windows Power-Policy via `SetThreadExecutionState` (kernel32) per Foreign Function
 * & Memory API.
 *
 * Thread-Affinität: Der Aufruf-Status gilt NUR für den Thread, der ihn gesetzt hat.
 * Deshalb dispatcht jeder Call exklusiv in einen Single-Thread-Executor.
 */
internal class WindowsSleepInhibitor : SleepInhibitor {
    private val arena = Arena.ofShared()

    private val setThreadExecutionState: MethodHandle = Linker.nativeLinker().downcallHandle(
        SymbolLookup.libraryLookup("kernel32", arena).findOrThrow("SetThreadExecutionState"),
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT)
    )

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "windows-sleep-inhibitor").apply { isDaemon = true }
    }

    override fun acquire(): Boolean = call(ES_SYSTEM_REQUIRED or ES_CONTINUOUS)

    override fun release() {
        // ES_CONTINUOUS alone clears the system-required flag that acquire set, and the result is
        // ignored.
        call(ES_CONTINUOUS)
    }

    private fun call(flags: Int): Boolean = executor.submit(
        Callable {
            // invokeExact needs the exact int-to-int signature, hence the Int cast; 0 means
            // failure, otherwise it is the previous state.
            val previous = setThreadExecutionState.invokeExact(flags) as Int
            (previous != 0).also { ok ->
                if (!ok) logger.warn { "SetThreadExecutionState fehlgeschlagen (flags=0x${flags.toUInt().toString(16)})" }
            }
        }
    ).get()

    companion object {
        private val logger = KotlinLogging.logger {}

        private const val ES_SYSTEM_REQUIRED: Int = 0x00000001
        // 0x80000000 exceeds Int.MAX_VALUE, so toInt wraps it to Int.MIN_VALUE with the same bit
        // pattern.
        private const val ES_CONTINUOUS: Int = 0x80000000.toInt()
    }
}
