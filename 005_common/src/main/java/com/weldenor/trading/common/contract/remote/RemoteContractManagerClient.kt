/*
 * Implements IContractManager as a client of a remote HTTP service built on Ktor. One-shot lookups
 * send a GET to basePath followed by URL-encoded symbol segments and a resource name, add optional
 * query parameters, and decode the response body into the declared return type. Streaming queries
 * build a WS or WSS URL with the same path scheme. They return a cold Flow that opens a WebSocket
 * on collection and emits each deserialized message until the server closes the channel. The only
 * state is the immutable connection settings and the injected HttpClient. That client needs
 * content negotiation, plus a WebSocket content converter, for body() and receiveDeserialized to
 * decode these types.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.CatalogCapability
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.IContractManager
import com.weldenor.trading.common.contract.OHLCV
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.OptionExpiration
import com.weldenor.trading.common.contract.OptionTradingClass
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.SearchHit
import com.weldenor.trading.common.contract.SearchResult
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.chain.OHLCOptionChain
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.URLProtocol
import io.ktor.http.encodeURLPathPart
import io.ktor.http.encodedPath
import io.ktor.server.util.url
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.LocalDate
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * ssl switches every request between HTTPS/WSS and HTTP/WS, and host and port are copied into each
 * URL. basePath is placed into encodedPath as it stands, so any reserved characters in it must
 * already be percent-escaped.
 */
class RemoteContractManagerClient(
    val ssl: Boolean,
    val host: String,
    val port: Int,
    val basePath: String,
    val client: HttpClient
) :  IContractManager
{

    // An empty set, so callers that check capabilities see none advertised by this client.
    override val capabilities: Set<CatalogCapability> = emptySet()

    // ---------- REST calls ----------
    override suspend fun getTickSize(contract: Contract) : PriceIncrement  = client.get {
        // Each call builds its URL from scratch in this block, so changing the scheme or prefix
        // means editing every method that repeats it.
        url {
            protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
            // The this@RemoteContractManagerClient qualifier is required here. URLBuilder has its
            // own host and port properties, so a bare host = host would assign the builder's field
            // to itself.
            host = this@RemoteContractManagerClient.host
            port = this@RemoteContractManagerClient.port
            // encodeURLPathPart keeps the symbol inside one path segment, even if it contains a
            // slash or space. For example, "BRK B" becomes "BRK%20B", giving
            // basePath/BRK%20B/tickSize.
            encodedPath = "${this@RemoteContractManagerClient.basePath}/${contract.symbol.encodeURLPathPart()}/tickSize"
        }
    }.body()

    override suspend fun getOptionMultiplier(option: Option): XBigNum {
        TODO("Not yet implemented")
    }

    override suspend fun getEquityIsin(stock: Stock): String {
        TODO("Not yet implemented")
    }

    override suspend fun getOptionTradingClasses(underlying: Underlying): List<OptionTradingClass> {
        TODO()
    }

    override suspend fun getOptionStrikes(
        underlying: Underlying,
        tradingClass: String?
    ): List<XBigNum> =
        client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${underlying.symbol.encodeURLPathPart()}/strikes"
                // When tradingClass is null no query parameter is added, so the request carries no
                // trading class filter. A value such as "SPXW" yields ?tradingClass=SPXW.
                tradingClass?.let {
                    parameter("tradingClass", it)
                }
            }
        }.body()


    override suspend fun getOptionExpirations(tradingClass: OptionTradingClass): List<OptionExpiration> {
        TODO("Not yet implemented")
    }

    override suspend fun getOptions(
        underlying: Underlying,
        expiration: LocalDate,
        strike: XBigNum?,
        minStrike: XBigNum?,
        maxStrike: XBigNum?,
        right: Right?,
        tradingClass: String?
    ): List<Option> =
    client.get {
        url {
            protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
            host = this@RemoteContractManagerClient.host
            port = this@RemoteContractManagerClient.port
            // The expiration is interpolated through LocalDate.toString, which gives ISO
            // year-month-day with only digits and hyphens, so it needs no encoding. It forms a
            // middle segment: basePath/symbol/date/options.
            encodedPath = "${this@RemoteContractManagerClient.basePath}/${underlying.symbol.encodeURLPathPart()}/$expiration/options"
            tradingClass?.let {
                parameter("tradingClass", it)
            }
            // parameter appends value.toString(), so the server receives each XBigNum strike
            // filter in its string form. A null value adds nothing.
            strike?.let {
                parameter("strike", it)
            }
            minStrike?.let {
                parameter("minStrike", it)
            }
            maxStrike?.let {
                parameter("maxStrike", it)
            }
            right?.let {
                // Right is sent in its toString form, so the server must accept those exact
                // spellings.
                parameter("right", it)
            }
        }
    }.body()


    // The response body is decoded straight into a LocalDate, so the server's date format must
    // match the configured serializer.
    override suspend fun getFutureLastTradingDate(future: Future): LocalDate =
        client.get {
                url {
                    protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                    host = this@RemoteContractManagerClient.host
                    port = this@RemoteContractManagerClient.port
                    encodedPath = "${this@RemoteContractManagerClient.basePath}/${future.symbol.encodeURLPathPart()}/lastTradeDate"
                }
            }.body()


    // The path is keyed by the family's symbol.
    override suspend fun getFutureFamilyMultiplier(family: FutureFamily): XBigNum =
        client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${family.symbol.encodeURLPathPart()}/multiplier"
            }
        }.body()


    // This path is keyed by the family's rootSymbol, unlike getFutureFamilyMultiplier, which uses
    // symbol. Changing either property name on FutureFamily affects only its own endpoint.
    override suspend fun getFutureContracts(family: FutureFamily): List<Future> =
        client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${family.rootSymbol.encodeURLPathPart()}/futures"
            }
        }.body()


    override suspend fun getContinuousFuture(family: FutureFamily): Future {
        TODO("Not yet implemented")
    }

    override suspend fun getLongName(underlying: Underlying): String {
        TODO("Not yet implemented")
    }

    override suspend fun searchUnderlyings(
        query: String,
        includeStocks: Boolean,
        includeIndexes: Boolean,
        includeFutures: Boolean
    ): SearchResult<SearchHit> {
        TODO("Not yet implemented")
    }

    // The timeout is sent only as a query parameter, and no client-side request timeout is set
    // here. A slow server therefore blocks this call for as long as the HttpClient's own settings
    // allow.
    override suspend fun getPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration
    ): Price {
        return client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${contract.symbol.encodeURLPathPart()}/price"
                // A null timestamp is omitted. A given Instant is sent in its ISO-8601 toString
                // form.
                timestamp?.let {
                    parameter("timestamp", it)
                }
                // The timeout is always sent, as Duration.toString. For example, 5 seconds becomes
                // "5s" and 1.5 seconds becomes "1.5s".
                parameter("timeout", timeout)
            }
        }.body()
    }

    override suspend fun getBidAskPrice(
        contract: Contract,
        timestamp: Instant?,
        timeout: Duration
    ): Pair<Price, Price> {
        // The body is decoded as a Pair of prices, as IContractManager declares it.
        return client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                // This builds the same query as getPrice, but against the bidask resource.
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${contract.symbol.encodeURLPathPart()}/bidask"
                timestamp?.let {
                    parameter("timestamp", it)
                }
                parameter("timeout", timeout)
            }
        }.body()
    }

    override suspend fun getPrices(
        contract: Contract,
        from: Instant?,
        to: Instant?
    ): Flow<Price> {
        // The flow is cold, so nothing connects until it is collected, and each new collection
        // opens its own WebSocket session.
        return flow {
            val wsUrl = url {
                protocol = if (ssl) URLProtocol.WSS else URLProtocol.WS
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${contract.symbol.encodeURLPathPart()}/prices"
                // from and to are appended only when present, as ISO-8601 Instant strings. With
                // both null the URL has no query string.
                if (from != null)
                    parameters.append("from", from.toString())

                if (to != null) {
                    parameters.append("to", to.toString())
                }
            }
            // webSocket suspends until the block returns and then closes the session. Cancelling
            // the collector therefore also tears down the connection.
            client.webSocket(wsUrl) {
                // forward every received message to the flow
                while (true) {
                    // break has type Nothing, so when the server closes the channel, emit is
                    // skipped and the loop ends; the flow then completes normally. emit suspends
                    // until the collector has handled the item, so frames are read at the
                    // collector's pace. Any other exception, such as a failed deserialization,
                    // propagates to the collector.
                    emit(try { receiveDeserialized<Price>() } catch (e: ClosedReceiveChannelException) { break })
                }
            }
        }
    }

    override suspend fun getPriceWithGreeks(
        option: Option,
        timestamp: Instant?,
        timeout: Duration
    ): PriceWithGreeks {
        return client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                // This uses the same "/price" endpoint as getPrice. The response is decoded here
                // as PriceWithGreeks.
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${option.symbol.encodeURLPathPart()}/price"
                timestamp?.let {
                    parameter("timestamp", it)
                }
                // Apart from the decoded type, the request matches getPrice, including the
                // always-present timeout parameter.
                parameter("timeout", timeout)
            }
        }.body()
    }

    override suspend fun getPricesWithGreeks(
        contract: Contract,
        from: Instant?,
        to: Instant?
    ): Flow<PriceWithGreeks> {
        // This follows the same cold-flow pattern as getPrices, but uses the priceswithgreeks
        // resource and decodes each frame as PriceWithGreeks.
        return flow {
            val wsUrl = url {
                protocol = if (ssl) URLProtocol.WSS else URLProtocol.WS
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${contract.symbol.encodeURLPathPart()}/priceswithgreeks"
                if (from != null)
                    parameters.append("from", from.toString())

                if (to != null) {
                    parameters.append("to", to.toString())
                }
            }
            client.webSocket(wsUrl) {
                while (true) {
                    // A normal close ends the flow. A frame that cannot be decoded as
                    // PriceWithGreeks throws to the collector.
                    emit(try { receiveDeserialized<PriceWithGreeks>() } catch (e: ClosedReceiveChannelException) { break })
                }
            }
        }
    }

    override suspend fun getOHLCCandles(
        contract: Contract,
        candleSize: Duration,
        from: Instant?,
        to: Instant?,
        rthOnly: Boolean
    ): Flow<OHLCV> {
        // This works like getPrices: each collection opens a new candles socket.
        return flow {
            val wsUrl = url {
                protocol = if (ssl) URLProtocol.WSS else URLProtocol.WS
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${contract.symbol.encodeURLPathPart()}/candles"
                if (from != null)
                    parameters.append("from", from.toString())

                if (to != null) {
                    parameters.append("to", to.toString())
                }
                // period and rthOnly are always sent, unlike from and to. candleSize uses
                // Duration.toString, so 5 minutes becomes "5m" and 1 hour becomes "1h". rthOnly
                // becomes "true" or "false".
                parameters.append("period", candleSize.toString())
                parameters.append("rthOnly", rthOnly.toString())
            }
            client.webSocket(wsUrl) {
                while (true) {
                    // Each message is one OHLCV candle, and the loop stops only when the server
                    // closes the socket.
                    emit(try { receiveDeserialized<OHLCV>() } catch (e: ClosedReceiveChannelException) { break })
                }
            }
        }
    }

    override suspend fun getOHLCCandles(
        contract: Contract,
        candleSize: Duration,
        timePeriod: Duration,
        to: Instant?,
        rthOnly: Boolean
    ): Flow<OHLCV> {
        TODO("Not yet implemented")
    }

    override suspend fun getPriceOptionChain(
        chainDef: OptionChainDef,
        timestamp: Instant?
    ): PriceXBigNumOptionChain {
        // The path has two encoded segments, the underlying symbol and then the trading class,
        // followed by optionchain/price. For example, underlying "SPX" with class "SPXW" gives
        // basePath/SPX/SPXW/optionchain/price.
        return client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${chainDef.underlying.symbol.encodeURLPathPart()}/${chainDef.tradingClass.encodeURLPathPart()}/optionchain/price"
                // Without a timestamp the parameter is absent. Otherwise the Instant is sent in
                // ISO-8601 form.
                timestamp?.let {
                    parameter("timestamp", it)
                }
            }
        }.body()
    }

    override suspend fun getPriceOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<PriceXBigNumOptionChain> {
        // This streams whole chain snapshots on the plural optionchains/price path. Each WebSocket
        // message must deserialize to one complete PriceXBigNumOptionChain.
        return flow {
            val wsUrl = url {
                protocol = if (ssl) URLProtocol.WSS else URLProtocol.WS
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${chainDef.underlying.symbol.encodeURLPathPart()}/${chainDef.tradingClass.encodeURLPathPart()}/optionchains/price"
                if (from != null)
                    parameters.append("from", from.toString())

                if (to != null) {
                    parameters.append("to", to.toString())
                }
            }
            client.webSocket(wsUrl) {
                while (true) {
                    // A channel close ends the stream normally. Any other failure reaches the
                    // collector.
                    emit(try { receiveDeserialized<PriceXBigNumOptionChain>() } catch (e: ClosedReceiveChannelException) { break })
                }
            }
        }
    }

    override suspend fun getOHLCCandleOptionChain(
        chainDef: OptionChainDef,
        timestamp: Instant?
    ): OHLCOptionChain {
        // This has the same two-segment path as getPriceOptionChain but ends in optionchain/ohlc,
        // and the body is decoded as OHLCOptionChain.
        return client.get {
            url {
                protocol = if (ssl) URLProtocol.HTTPS else URLProtocol.HTTP
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${chainDef.underlying.symbol.encodeURLPathPart()}/${chainDef.tradingClass.encodeURLPathPart()}/optionchain/ohlc"
                timestamp?.let {
                    parameter("timestamp", it)
                }
            }
        }.body()
    }

    override suspend fun getOHLCCandleOptionChains(
        chainDef: OptionChainDef,
        from: Instant?,
        to: Instant?
    ): Flow<OHLCOptionChain> {
        // This streams OHLCOptionChain snapshots from optionchains/ohlc, opening a new socket on
        // every collection just like getPriceOptionChains.
        return flow {
            val wsUrl = url {
                protocol = if (ssl) URLProtocol.WSS else URLProtocol.WS
                host = this@RemoteContractManagerClient.host
                port = this@RemoteContractManagerClient.port
                encodedPath = "${this@RemoteContractManagerClient.basePath}/${chainDef.underlying.symbol.encodeURLPathPart()}/${chainDef.tradingClass.encodeURLPathPart()}/optionchains/ohlc"
                if (from != null)
                    parameters.append("from", from.toString())

                if (to != null) {
                    parameters.append("to", to.toString())
                }
            }
            client.webSocket(wsUrl) {
                while (true) {
                    // emit runs inside the session, so a slow collector delays reading the next
                    // chain. Closing the channel breaks the loop and completes the flow.
                    emit(try { receiveDeserialized<OHLCOptionChain>() } catch (e: ClosedReceiveChannelException) { break })
                }
            }
        }
    }
}
