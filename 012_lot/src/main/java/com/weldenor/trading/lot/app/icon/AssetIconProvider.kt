package com.weldenor.trading.lot.app.icon

import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javafx.scene.image.Image
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.svg.SVGDOM
import mu.KotlinLogging

/**
 * File-level logger, named after this file by KotlinLogging.
 */
private val logger = KotlinLogging.logger {}


/**
 * Stellt Asset-Icons für Equities, Indizes und Futures bereit.
 *
 * **Equities:** Laden das Logo über die Elbstream Logo-API anhand des ISIN-Codes.
 * Fällt auf ein generisches `stock.svg` zurück, wenn kein Logo gefunden wird.
 *
 * **Indizes:** Verwenden indexspezifische SVGs aus `icons/indexes/`,
 * Fallback auf generisches `index.svg`.
 *
 * **Futures:** Verwenden futurespezifische SVGs aus `icons/futures/`,
 * Fallback auf generisches `future.svg`.
 *
 * SVG-Dateien werden mit Skia gerendert und als [Image] zurückgegeben.
 */
@Suppress("TooManyFunctions")
object AssetIconProvider : AppCloseable {

    /**
     * Registering during object initialization means close runs at app shutdown once this object
     * has been touched.
     */
    init {
        AppLifecycle.register(this)
    }

    private const val ICONS_BASE = "/com/weldenor/trading/lot/app/icons"
    private const val ELBSTREAM_BASE = "https://api.elbstream.com/logos/isin"
    private const val ICON_SIZE = 64

    // ── Cache mit unterscheidbarer NotFound-Markierung ────────────────────────

    private sealed class CacheEntry {
        data class Found(val image: Image) : CacheEntry()
        data object NotFound : CacheEntry()
    }

    private val imageCache = ConcurrentHashMap<String, CacheEntry>()

    // ── HTTP Client ───────────────────────────────────────────────────────────

    private val httpClient: HttpClient = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 10_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 10_000
        }
    }

    // ── Öffentliche API ───────────────────────────────────────────────────────

    /**
     * Lädt das Logo für ein Equity anhand seines ISIN-Codes von der Elbstream API.
     * Fallback: generisches Aktien-Icon aus `/icons/generic/stock.svg`.
     */
    @Suppress("ReturnCount")
    suspend fun getEquityIconByIsin(isin: String): Image? {
        // The prefix keeps equity keys apart from index and future keys in the shared cache.
        val cacheKey = "equity:$isin"
        return getCachedOrLoad(cacheKey) {
            loadFromElbstream(isin)
                ?: loadSvgFromResources("$ICONS_BASE/generic/stock.svg")
        }
    }

    suspend fun getEquityIcon(stock: Stock): Image? {
        // Exceptions from the ISIN lookup are swallowed, and a null logo falls back to the generic
        // stock icon without caching that fallback under the equity key.
        val logo = runCatching { stock.getIsin()?.let { getEquityIconByIsin(it) } }.getOrNull()
        return logo ?: loadSvgFromResources("$ICONS_BASE/generic/stock.svg")
    }

    /**
     * Liefert das Icon für einen bestimmten Index.
     * Sucht `indexes/{TICKER}.svg`, Fallback `generic/index.svg`.
     */
    fun getIndexIcon(index: Index): Image? {
        val symbol = index.tickerSymbol
        return getCachedOrLoadSync("index:$symbol") {
            loadSvgFromResources("$ICONS_BASE/indexes/$symbol.svg")
                ?: loadSvgFromResources("$ICONS_BASE/generic/index.svg")
        }
    }

    /**
     * Liefert das Icon für einen bestimmten Future.
     * Sucht `futures/{SYMBOL}.svg`, Fallback `generic/future.svg`.
     */
    fun getFutureIcon(baseFuture: FutureFamily): Image? {
        val symbol = baseFuture.rootSymbol
        return getCachedOrLoadSync("future:$symbol") {
            loadSvgFromResources("$ICONS_BASE/futures/$symbol.svg")
                ?: loadSvgFromResources("$ICONS_BASE/generic/future.svg")
        }
    }

    // ── Interne Methoden ──────────────────────────────────────────────────────

    private suspend fun getCachedOrLoad(key: String, loader: suspend () -> Image?): Image? {
        return when (val entry = imageCache[key]) {
            is CacheEntry.Found -> entry.image
            is CacheEntry.NotFound -> null
            // Two callers can both miss and both run the loader, so loading is not single-flight.
            // putIfAbsent keeps the first stored entry, while each caller still returns its own
            // freshly loaded image.
            null -> {
                val image = loader()
                // A null result is cached as NotFound, so a failed load is never retried for this
                // key until clearCache or close runs.
                val value = if (image != null) CacheEntry.Found(image) else CacheEntry.NotFound
                imageCache.putIfAbsent(key, value)
                image
            }
        }
    }

    private fun getCachedOrLoadSync(key: String, loader: () -> Image?): Image? {
        return when (val entry = imageCache[key]) {
            is CacheEntry.Found -> entry.image
            is CacheEntry.NotFound -> null
            null -> {
                val image = loader()
                val value = if (image != null) CacheEntry.Found(image) else CacheEntry.NotFound
                imageCache.putIfAbsent(key, value)
                image
            }
        }
    }

    /** Lädt ein Bild oder SVG von der Elbstream Logo-API anhand der ISIN. */
    private suspend fun loadFromElbstream(isin: String): Image? {
        return try {
            val response = httpClient.get("$ELBSTREAM_BASE/$isin")
            if (!response.status.isSuccess()) return null

            // A missing content type yields an empty string, so the response is decoded as a
            // raster image rather than as SVG.
            val contentType = response.contentType()?.toString() ?: ""
            val bytes = response.readRawBytes()

            if (contentType.contains("svg")) {
                renderSvgToImage(bytes)
            } else {
                Image(ByteArrayInputStream(bytes))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine stops; any other failure is logged
            // and the method returns null.
            if (e is CancellationException) throw e
            logger.warn { "Asset-Icon konnte nicht geladen werden: $e" }
            null
        }
    }

    /** Lädt ein SVG aus dem Classpath und rendert es als [Image]. */
    internal fun loadSvgFromResources(resourcePath: String): Image? {
        return try {
            // A missing resource returns null without a log entry, which lets the callers fall
            // through to their generic icon.
            val stream = javaClass.getResourceAsStream(resourcePath) ?: return null
            val bytes = stream.readBytes()
            renderSvgToImage(bytes)
        } catch (e: Exception) {
            logger.warn(e) { "SVG-Ressource $resourcePath konnte nicht geladen werden" }
            null
        }
    }

    /**
     * Rendert SVG-Bytes mit Skia auf eine [ICON_SIZE]×[ICON_SIZE] große Surface und
     * gibt das Ergebnis als JavaFX [Image] zurück.
     */
    @Suppress("MagicNumber", "TooGenericExceptionCaught")
    private fun renderSvgToImage(svgBytes: ByteArray): Image? {
        return try {
            val data = Data.makeFromBytes(svgBytes)
            val svgDom = SVGDOM(data)
            val root = svgDom.root ?: return null

            // Intrinsische Grösse aus dem SVG lesen, Fallback 64×64
            val viewBox = root.viewBox
            // Width falls back to the viewBox width and then to ICON_SIZE when it is zero or
            // negative. For example, an SVG with width 0 and viewBox width 24 uses 24.
            val svgW = root.width.value.takeIf { it > 0f }
                ?: viewBox?.width?.takeIf { it > 0f }
                ?: ICON_SIZE.toFloat()
            val svgH = root.height.value.takeIf { it > 0f }
                ?: viewBox?.height?.takeIf { it > 0f }
                ?: ICON_SIZE.toFloat()

            // Auf ICON_SIZE skalieren, Seitenverhältnis erhalten, zentrieren
            val scale = minOf(ICON_SIZE / svgW, ICON_SIZE / svgH)
            val scaledW = svgW * scale
            val scaledH = svgH * scale
            // Half the unused space on each axis centers the scaled graphic. The offset is zero on
            // the axis that fills the square.
            val tx = (ICON_SIZE - scaledW) / 2f
            val ty = (ICON_SIZE - scaledH) / 2f

            // The pixels are unpremultiplied BGRA at 64×64. The snapshot is encoded to PNG so
            // JavaFX can decode it from a stream.
            val info = ImageInfo(ICON_SIZE, ICON_SIZE, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
            val surface = org.jetbrains.skia.Surface.makeRaster(info)
            val canvas = surface.canvas
            // Clearing to 0 makes the pixels outside the scaled graphic fully transparent.
            canvas.clear(0)
            canvas.save()
            canvas.translate(tx, ty)
            canvas.scale(scale, scale)
            // The container size is set to the intrinsic size, so the scale and translate on the
            // canvas alone map the graphic onto the square.
            svgDom.setContainerSize(svgW, svgH)
            svgDom.render(canvas)
            // Restoring undoes the translate and scale before the snapshot is taken.
            canvas.restore()

            val skiaImage = surface.makeImageSnapshot()
            val pngData = skiaImage.encodeToData(EncodedImageFormat.PNG) ?: return null
            Image(ByteArrayInputStream(pngData.bytes))
        } catch (e: Exception) {
            logger.warn(e) { "SVG konnte nicht gerendert werden" }
            null
        }
    }

    /** Leert den Image-Cache. */
    fun clearCache() = imageCache.clear()

    /**
     * The client is closed first and the cache is then emptied. Any later network load after
     * closing fails and is cached as NotFound, or as the generic icon when the fallback resource
     * loads.
     */
    override fun close() {
        httpClient.close()
        clearCache()
    }
}
