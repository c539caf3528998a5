package com.weldenor.trading.lot.app.relay

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.view.FxTestSupport
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.app.view.daytrading.DayTradingSessionsView
import com.weldenor.trading.lot.app.view.relay.PairingDialog
import com.weldenor.trading.lot.relay.engine.PairingOutcome
import com.weldenor.trading.lot.relay.standin.RelayStandIn
import com.weldenor.trading.lot.relayclient.standin.PhoneStandIn
import com.weldenor.trading.lot.relayclient.standin.readQrImage
import java.nio.file.Files
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.stage.Stage
import javafx.stage.Window
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The program's RelayManager against the relay stand-in (RELAY_URL pointing at it) and the phone stand-in: the program
 * registers as host, the phone pairs from the QR picture in the program's pairing dialog and is listed, its commands are
 * answered (no strategy listed: the licence is refused), the day-trading journal records and shows its heart rate, and
 * removing the device ends its session.
 */
class RelayPhoneTest {

    @Test
    fun `the phone pairs in the pairing dialog, is answered, records its heart rate and is cut off when removed`(): Unit = runBlocking {
        TestDatabases.connectLot()
        RelayStandIn().use { relay ->
            PreConfiguration.save { it.copy(relayUrl = relay.url) }
            val phone = PhoneStandIn(Files.createTempDirectory("phone"), "Test phone")
            try {
                // Bounds every wait below, including the polling loops, to 60 seconds.
                withTimeout(60.seconds) {
                    RelayManager.ensureStarted()
                    assertTrue(RelayManager.state.value.running)
                    // Pairing needs the program registered as host at the relay first.
                    while (relay.registeredHosts.isEmpty()) delay(20)

                    // The pairing dialog as the pairing screen opens it; the phone reads the code from its QR picture.
                    val owner = FxTestSupport.onFx { Stage().apply { show() } }
                    val dialog = FxTestSupport.onFx { PairingDialog(owner).apply { show() } }
                    // Looked up anew on each call, since the dialog's scene is read at different
                    // moments.
                    val dialogRoot = { Window.getWindows().filterIsInstance<Stage>().single { it.owner === owner }.scene.root }
                    val pairing = RelayManager.beginPairing(dialog.approvalGate())
                    val png = Files.createTempFile("pairing", ".png")
                    FxTestSupport.onFx {
                        // The QR is saved as PNG so the phone reads it from a picture, as a camera
                        // would.
                        dialog.showQr(pairing.qr.toUri())
                        val qr = dialogRoot().lookup(".qr-tile").lookup(".image-view") as ImageView
                        ImageIO.write(SwingFXUtils.fromFXImage(qr.image, null), "png", png.toFile())
                    }
                    val phoneSas = CompletableDeferred<String>()
                    // Pairing runs on the IO pool while the test drives the dialog. The phone's
                    // code arrives through the callback.
                    val paired = async(Dispatchers.IO) { phone.pair(readQrImage(png)) { phoneSas.complete(it) } }
                    // The operator sees the phone's code, ticks the strategy permission and pairs.
                    val sas = phoneSas.await()
                    // The operator must see the same code the phone shows.
                    assertTrue(FxTestSupport.waitFor(30_000) { dialogRoot().lookupAll(".pairing-sas").any { (it as Label).text == sas } })
                    FxTestSupport.onFx {
                        // Only one check box is enabled, the strategy permission, and ticking it
                        // grants lot.strategy beside lot.read.
                        dialogRoot().lookupAll(".check-box").map { it as CheckBox }.single { !it.isDisable }.isSelected = true
                        (dialogRoot().lookup(".btn-primary") as Button).fire()
                    }
                    assertEquals(setOf("lot.read", "lot.strategy"), paired.await().grantScopes)
                    assertEquals(PairingOutcome.ACTIVE, pairing.result.await())
                    FxTestSupport.onFx { owner.close() }
                    val device = RelayManager.state.first { it.controllers.isNotEmpty() }.controllers.single()
                    assertEquals("Test phone", device.label)

                    val remote = phone.connect()
                    assertFalse(remote.lot.desktopStatus().twsConnected)
                    // The licence is refused, so no strategy is listed.
                    assertEquals(emptyList(), remote.lot.strategies())

                    // The day-trading journal starts the recording from the phone's source and shows its heart rate.
                    val journal = FxTestSupport.onFx { DayTradingSessionsView().also { Stage().apply { scene = Scene(it) }.show() } }
                    val samples = listOf(121 to listOf(496.0), 123 to listOf(488.0), 124 to emptyList(), 122 to emptyList())
                    // Samples are sent 400 ms apart, so the journal has time to start recording
                    // while they arrive.
                    val publishing = async(Dispatchers.IO) { remote.publishHeartRate(samples, 400.milliseconds) }
                    // The button enables once the phone's source is available.
                    assertTrue(FxTestSupport.waitFor(30_000) { !journal.lookup(".btn-primary").isDisable })
                    FxTestSupport.onFx { (journal.lookup(".btn-primary") as Button).fire() }
                    // Pulses above 100 cannot be mistaken for the HRV score (0 to 100) beside them.
                    assertTrue(FxTestSupport.waitFor { journal.lookupAll(".label").any { (it as Label).text in samples.map { "${it.first}" } } })
                    // publishHeartRate returns how many samples it sent.
                    assertEquals(samples.size, publishing.await())
                    // Every pulse is recorded, in the order sent.
                    assertEquals(samples.map { it.first }, RelayManager.heartRateRecordings.value.flatMap { b -> b.samples.map { it.bpm } })
                    FxTestSupport.onFx { journal.dispose(); journal.scene.window.hide() }

                    RelayManager.delete(device.id)
                    // Removing the device closes the phone's session with the reason "revoked".
                    while (remote.closeReason == null) delay(50)
                    assertEquals("revoked", remote.closeReason)
                    // the device list follows the allowlist a moment later
                    assertTrue(FxTestSupport.waitFor { RelayManager.state.value.controllers.isEmpty() }, "${RelayManager.state.value.controllers}")
                }
            } finally {
                // Runs even after a timeout, so later tests get no relay URL.
                PreConfiguration.save { it.copy(relayUrl = "") }
                phone.close()
                RelayManager.stop()
                TestDatabases.disconnectLot()
            }
        }
    }
}
