@file:JvmName("AppInitStatusKt")

package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.common.db.DbConnectStep
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import java.util.Locale

/**
 * True when [this] or any throwable in its cause chain is an HSQLDB lock-file failure,
 * i.e. another instance already holds the database lock.
 */
internal fun Throwable.isDatabaseLockedByOtherInstance(): Boolean =
    generateSequence(this) { it.cause.takeIf { cause -> cause !== it } }.any {
        // Matches nested classes of LockFile by binary name, so no HSQLDB type is needed at
        // compile time; the chain walk stops when a cause is its own cause.
        it.javaClass.name.startsWith("org.hsqldb.persist.LockFile\$")
    }

/**
 * Looks up [key] in the `appinit` bundle for [locale].
 */
private fun localize(key: String, locale: Locale): String =
    I18n.string(AppInitBundle::class.java, "appinit", key, locale)

/**
 * Renders a startup phase as its user-visible, already-translated text.
 */
fun AppInitStatus.render(locale: Locale = I18n.locale): String = when (this) {
    AppInitStatus.InitDiagnostics -> localize("appinit.diagnostics", locale)
    AppInitStatus.InitOsConfig -> localize("appinit.osConfig", locale)
    AppInitStatus.InitLicenseManager -> localize("appinit.licenseManager", locale)
    AppInitStatus.CreatingDatabaseBackup -> localize("appinit.databaseBackup", locale)
    AppInitStatus.InitDatabase -> localize("appinit.database", locale)
    is AppInitStatus.Database -> when (step) {
        DbConnectStep.LOCATING -> localize("appinit.dbLocating", locale)
        DbConnectStep.UPGRADING -> localize("appinit.dbUpgrading", locale)
        DbConnectStep.INITIALIZING -> localize("appinit.dbInitializing", locale)
    }
    is AppInitStatus.PnlLots ->
        I18n.format(
            AppInitBundle::class.java,
            "appinit",
            "appinit.pnlLots",
            locale,
            done,
            total,
        )
    AppInitStatus.InitTwsConnection -> localize("appinit.twsConnection", locale)
}

/**
 * Shows a startup failure in a dialog in the active UI language.
 *
 * A database already locked by another instance is shown as a warning; any other
 * failure is shown as an error together with its message.
 */
fun Throwable.showInitErrorDialog() {
    // Computed once because it picks the alert type, header and content alike; warning versus
    // error must agree.
    val alreadyRunning = isDatabaseLockedByOtherInstance()
    val alert = javafx.scene.control.Alert(
        if (alreadyRunning) javafx.scene.control.Alert.AlertType.WARNING
        else javafx.scene.control.Alert.AlertType.ERROR,
    )
    val locale = I18n.locale
    alert.title = localize("appinit.error.title", locale)
    alert.headerText = localize(
        if (alreadyRunning) "appinit.error.alreadyRunning.header"
        else "appinit.error.failed.header",
        locale,
    )
    alert.contentText = if (alreadyRunning) {
        localize("appinit.error.alreadyRunning.content", locale)
    } else {
        I18n.format(
            AppInitBundle::class.java,
            "appinit",
            "appinit.error.failed.content",
            locale,
            message ?: this.toString(),
        )
    }
    alert.applyLotStyle()
    // Blocks until the user closes the dialog.
    alert.showAndWait()
}
