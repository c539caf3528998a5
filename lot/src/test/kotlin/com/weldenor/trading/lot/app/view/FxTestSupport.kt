package com.weldenor.trading.lot.app.view

import javafx.application.Platform
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * Starts the JavaFX toolkit once per test JVM (a display is needed: run under Xvfb) and runs
 * code on the FX application thread. TestFX is not available, so this is plain Platform.startup.
 */
object FxTestSupport {
    /**
     * Read and written only inside the synchronized start. onFx calls start on every use.
     */
    private var up = false

    /**
     * Starts the toolkit on first call. Not in an init block: the start callback is a lambda of
     * this class, and the FX thread would wait for this class's initialization to end.
     */
    @Synchronized
    fun start() {
        if (up) return
        // As Main.kt: HeaderBar and StageStyle.EXTENDED are JavaFX preview API.
        System.setProperty("javafx.enablePreview", "true")
        System.setProperty("glass.accessible.force", "false")
        val started = CountDownLatch(1)
        try {
            // Platform.startup throws IllegalStateException if the toolkit already runs in this
            // JVM. The latch is then released by hand.
            Platform.startup { started.countDown() }
        } catch (_: IllegalStateException) {
            // toolkit already running
            started.countDown()
        }
        // Without this, closing the last test window would end the toolkit, and a later test in
        // the same JVM could not start it again.
        Platform.setImplicitExit(false)
        check(started.await(30, TimeUnit.SECONDS)) { "JavaFX did not start" }
        up = true
    }

    /** Runs [block] on the FX thread and returns its result; rethrows its failure. */
    fun <T> onFx(block: () -> T): T {
        start()
        // Already on the FX thread: queueing the block and waiting for it would deadlock, as it
        // could only run after this call returns.
        if (Platform.isFxApplicationThread()) return block()
        val task = FutureTask(Callable { block() })
        Platform.runLater(task)
        return try {
            // If the block doesn't finish within 30 s, get throws TimeoutException.
            task.get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // Throws the block's own failure, such as an assertion error, instead of the
            // ExecutionException that wraps it.
            throw e.cause ?: e
        }
    }

    /** Polls [condition] on the FX thread until it holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The condition runs on the FX thread, so it reads nodes where they are changed. There
            // is a 50 ms pause between polls.
            if (onFx(condition)) return true
            Thread.sleep(50)
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return onFx(condition)
    }
}
