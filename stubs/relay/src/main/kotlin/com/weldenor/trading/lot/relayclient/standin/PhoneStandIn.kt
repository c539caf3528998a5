// Stands in for the phone app, a device that cannot be had here: a small command-line program on the relayclient
// library as the phone app uses it (the relay library's controller engine, LotController and the heart-rate
// protocol). It pairs with the payload of the program's pairing QR code (the lotpair:// text the pairing dialog shows,
// or a PNG picture of the code), then sends the remote commands given on its command line and prints the answers, and
// publishes heart-rate samples from a small file (one "BPM [RR_MS]..." line a sample, one a second) for the
// day-trading journal. Its key and pairing stay in its home folder, so later runs need no new pairing.
//
// Start: java ... com.weldenor.trading.lot.relayclient.standin.PhoneStandInKt [--home DIR] [--label NAME]
//        [--pair LOTPAIR_URI | --pair-qr PNG] [COMMAND]...
// COMMAND: desktop.status | strategy.list | strategy.status ID | strategy.start ID | strategy.stop ID | heartrate FILE
package com.weldenor.trading.lot.relayclient.standin

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relay.crypto.JvmSigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.engine.ControllerEngineConfig
import com.weldenor.trading.lot.relay.engine.ControllerRelayEngine
import com.weldenor.trading.lot.relay.engine.KtorRelayConnector
import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relay.ports.KeyStorage
import com.weldenor.trading.lot.relay.ports.StoredPairing
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relayclient.HeartRateDemand
import com.weldenor.trading.lot.relayclient.HeartRateProtocol
import com.weldenor.trading.lot.relayclient.HeartRatePublishArgs
import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.HeartRateSourceArgs
import com.weldenor.trading.lot.relayclient.facade.LotCommandException
import com.weldenor.trading.lot.relayclient.facade.LotController
import com.weldenor.trading.lot.relayclient.facade.RelayRequester
import com.weldenor.trading.lot.relayclient.model.DesktopStatus
import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategySummary
import com.weldenor.trading.lot.relayclient.model.lotJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The phone: its key and pairing in [home]. */
class PhoneStandIn(home: Path, label: String = "Phone stand-in") : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = HttpClient(CIO) { install(WebSockets) }
    private val pc = ProtocolCrypto(JcaCryptoProvider())
    private val engine = ControllerRelayEngine(
        pc, KtorRelayConnector(scope, http), FileKeyStorage(home), ControllerEngineConfig(label = label, ua = "phone stand-in"), scope,
    )

    /** Pairs with the QR payload; [onSas] gets the code the desktop shows for comparison. */
    suspend fun pair(qrUri: String, onSas: suspend (String) -> Unit): StoredPairing = engine.pair(qrUri, onSas)

    /** Opens a session to the paired desktop. */
    suspend fun connect(): Remote = Remote(engine.connect())

    /** A session to the desktop, as the phone app's [LotController] and heart-rate upload use it. */
    inner class Remote(private val session: ControllerRelayEngine.Session) : RelayRequester, AutoCloseable {
        val lot = LotController(this)

        override suspend fun request(cmd: String, args: JsonObject): RequestOutcome = session.request(cmd, args)
        override val events: Flow<PushEvent> get() = session.events
        val closeReason: String? get() = session.closeReason

        /** Runs one command line command and gives its answer as text. */
        suspend fun run(cmd: String, arg: String?): String = try {
            when (cmd) {
                "desktop.status" -> show(DesktopStatus.serializer(), lot.desktopStatus())
                "strategy.list" -> show(ListSerializer(StrategySummary.serializer()), lot.strategies())
                "strategy.status" -> show(RemoteStrategyStatus.serializer(), lot.status(StrategyId(requireNotNull(arg))))
                "strategy.start" -> {
                    val id = StrategyId(requireNotNull(arg))
                    val params = lot.describe(id).let { it.defaults ?: it.presets.firstOrNull() }
                    if (params == null) "no parameters to start $id with" else lot.activate(id, params).toString()
                }
                "strategy.stop" -> lot.deactivate(StrategyId(requireNotNull(arg))).toString()
                "heartrate" -> "heart-rate samples published: ${publishHeartRate(readSamples(Path(requireNotNull(arg))))}"
                else -> "unknown command: $cmd"
            }
        } catch (e: LotCommandException) {
            "error ${e.code}${e.msg?.let { ": $it" } ?: ""}"
        }

        /**
         * Announces a heart-rate source, waits for the desktop's demand (the day-trading journal's start) and publishes
         * [bpmAndRr] one a [every], each stamped with the time it is sent; renews the source as the protocol asks and
         * removes it at the end. Gives the number of samples published.
         */
        suspend fun publishHeartRate(bpmAndRr: List<Pair<Int, List<Double>>>, every: Duration = 1.seconds): Int {
            val sourceId = Uuid.random().toString()
            // The desktop numbers its demands; answers and pushed demands may cross, the newest holds.
            val demand = AtomicReference(HeartRateDemand(sourceId, -1))
            val take = { d: HeartRateDemand -> demand.updateAndGet { if (d.sequence > it.sequence) d else it } }
            // Listens before the source is announced, so that no demand pushed right after is missed.
            val demands = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                session.events.collect { ev ->
                    if (ev.ev != HeartRateProtocol.DEMAND) return@collect
                    val d = lotJson.decodeFromJsonElement(HeartRateDemand.serializer(), ev.data)
                    if (d.sourceId == sourceId) take(d)
                }
            }
            take(heartRate(HeartRateProtocol.SOURCE, HeartRateSourceArgs(sourceId), HeartRateSourceArgs.serializer()))
            var sent = 0
            var sequence = 0L
            var renewAt = Clock.System.now() + HeartRateProtocol.RENEW_SECONDS.seconds
            try {
                while (sent < bpmAndRr.size && !session.isClosed) {
                    if (Clock.System.now() >= renewAt) {
                        take(heartRate(HeartRateProtocol.SOURCE, HeartRateSourceArgs(sourceId), HeartRateSourceArgs.serializer()))
                        renewAt = Clock.System.now() + HeartRateProtocol.RENEW_SECONDS.seconds
                    }
                    val subscription = demand.get().subscriptionId
                    if (subscription != null) {
                        val (bpm, rr) = bpmAndRr[sent]
                        val sample = HeartRateSample(bpm, Clock.System.now().toEpochMilliseconds(), rr, sensorContact = true)
                        take(heartRate(HeartRateProtocol.PUBLISH,
                            HeartRatePublishArgs(sourceId, subscription, sequence++, sample), HeartRatePublishArgs.serializer()))
                        sent++
                    }
                    delay(every)
                }
                heartRate(HeartRateProtocol.REMOVE, HeartRateSourceArgs(sourceId), HeartRateSourceArgs.serializer())
            } finally {
                demands.cancel()
            }
            return sent
        }

        private suspend fun <A> heartRate(cmd: String, args: A, serializer: KSerializer<A>): HeartRateDemand {
            val outcome = request(cmd, lotJson.encodeToJsonElement(serializer, args).jsonObject)
            val response = (outcome as? RequestOutcome.Response)?.response ?: throw LotCommandException("$outcome")
            if (!response.ok) throw LotCommandException(response.error?.code ?: CommandErrorCode.INTERNAL, response.error?.msg)
            return lotJson.decodeFromJsonElement(HeartRateDemand.serializer(), response.result ?: JsonObject(emptyMap()))
        }

        override fun close() = runBlocking { session.close() }
    }

    override fun close() {
        scope.cancel()
        http.close()
    }
}

private val printJson = Json(lotJson) { prettyPrint = true }

private fun <T> show(serializer: KSerializer<T>, value: T): String = printJson.encodeToString(serializer, value)

/** Samples of a heart-rate file: one "BPM [RR_MS]..." line each; blank lines and lines from # on are skipped. */
fun readSamples(file: Path): List<Pair<Int, List<Double>>> = file.readLines()
    .map { it.substringBefore('#').trim() }
    .filter { it.isNotEmpty() }
    .map { line -> line.split(Regex("\\s+")).let { it[0].toInt() to it.drop(1).map(String::toDouble) } }

/** The text of the QR code in a PNG (or other ImageIO) picture. */
fun readQrImage(file: Path): String {
    val image = requireNotNull(ImageIO.read(file.toFile())) { "no picture: $file" }
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
}

/** The phone's key (cid.spki, cid.pkcs8) and its pairing (pairing.json) in [dir]. */
private class FileKeyStorage(private val dir: Path) : KeyStorage {
    @Serializable
    private class PairingFile(val relayUrl: String, val hostId: String, val dIdPub: String, val lookupKey: String, val grantScopes: Set<String>)

    override suspend fun loadOrCreateCId(): Pair<ByteArray, SigningPrivateKey> {
        val spki = dir.resolve("cid.spki")
        val pkcs8 = dir.resolve("cid.pkcs8")
        if (spki.exists() && pkcs8.exists()) {
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Files.readAllBytes(pkcs8)))
            return Files.readAllBytes(spki) to JvmSigningPrivateKey(key)
        }
        val pair = JcaCryptoProvider().generateSigningKeyPair()
        Files.createDirectories(dir)
        Files.write(spki, pair.first)
        Files.write(pkcs8, (pair.second as JvmSigningPrivateKey).key.encoded)
        return pair
    }

    override suspend fun loadPairing(): StoredPairing {
        val file = dir.resolve("pairing.json")
        check(file.exists()) { "not paired yet: pair first (--pair or --pair-qr)" }
        val p = Json.decodeFromString(PairingFile.serializer(), file.readText())
        return StoredPairing(p.relayUrl, Base64Url.decode(p.hostId), Base64Url.decode(p.dIdPub), Base64Url.decode(p.lookupKey), p.grantScopes)
    }

    override suspend fun storePairing(p: StoredPairing) {
        Files.createDirectories(dir)
        dir.resolve("pairing.json").writeText(Json.encodeToString(PairingFile.serializer(), PairingFile(
            p.relayUrl, Base64Url.encode(p.hostId), Base64Url.encode(p.dIdPub), Base64Url.encode(p.lookupKey), p.grantScopes,
        )))
    }

    override suspend fun wipe() {
        Files.deleteIfExists(dir.resolve("pairing.json"))
    }
}

fun main(args: Array<String>) = runBlocking {
    var home = Path(System.getProperty("java.io.tmpdir"), "lot-phone-standin")
    var label = "Phone stand-in"
    var payload: String? = null
    val commands = mutableListOf<Pair<String, String?>>()
    val it = args.iterator()
    while (it.hasNext()) {
        when (val a = it.next()) {
            "--home" -> home = Path(it.next())
            "--label" -> label = it.next()
            "--pair" -> payload = it.next()
            "--pair-qr" -> payload = readQrImage(Path(it.next()))
            "strategy.status", "strategy.start", "strategy.stop", "heartrate" -> commands += a to it.next()
            else -> commands += a to null
        }
    }
    PhoneStandIn(home, label).use { phone ->
        try {
            payload?.let { uri ->
                println("phone stand-in: pairing with $uri")
                val stored = phone.pair(uri) { sas -> println("phone stand-in: code $sas (compare it with the code the desktop shows, then pair there)") }
                println("phone stand-in: paired, scopes ${stored.grantScopes}")
            }
            if (commands.isNotEmpty()) phone.connect().use { remote ->
                for ((cmd, arg) in commands) println("> $cmd${arg?.let { " $it" } ?: ""}\n${remote.run(cmd, arg)}")
            }
        } catch (e: Exception) {
            println("phone stand-in: ${e.message}")
        }
    }
}
