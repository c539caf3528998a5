/*
 * Reports errors to Sentry and ties its session to the application lifecycle. Creating the object
 * registers it with AppLifecycle, and close ends the session and cancels the IO coroutine scope.
 * sentryInit configures the client, sets the user from the current license key and keeps it
 * updated, installs an uncaught-exception handler, and starts a session only when Sentry is
 * enabled.
 */
package com.weldenor.trading.lot.app.utils

import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import io.sentry.Sentry.captureException
import io.sentry.Sentry.endSession
import io.sentry.Sentry.setUser
import io.sentry.Sentry.startSession
import io.sentry.protocol.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object Sentry: AppCloseable, CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * Runs once, on first access of the object, so registration happens before any method is
     * called.
     */
    init {
        AppLifecycle.register(this)
    }

    fun logSentry(throwable: Throwable){
        // The flag is read on every call, so a change in PreConfiguration takes effect without
        // reinitializing.
        if(PreConfiguration.state.value.sentryEnabled){
            captureException(throwable)
        }
    }

    fun sentryInit() {
        io.sentry.Sentry.init { options ->
            options.dsn =
                "https://<sentry-public-key>@sentry.example/2"
            options.isSendDefaultPii = true
            options.release = PreConfiguration.state.value.version
        }

        run {
            val user = User()
            user.id = PreConfiguration.state.value.licenseKey
            setUser(user)
        }

        // keep the Sentry user in sync with the current license key
        launch {
            PreConfiguration.state.map { it.licenseKey }.distinctUntilChanged().collect { licenseKey ->
                val user = User()
                user.id = licenseKey
                setUser(user)
            }
        }

        // Replaces the JVM-wide default handler; it reports every uncaught throwable whether or
        // not sentryEnabled is set, then prints it.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
            captureException(throwable)
            throwable.printStackTrace()
        }

        if(PreConfiguration.state.value.sentryEnabled) {
            startSession()
        }
    }

    override fun close() {
        endSession()
        // Stops the license-key collector launched in sentryInit.
        cancel()
    }
}
