// Stand-in for the app's NP (account) and AC (content) servers: one JDK HttpServer on the loopback address serving both APIs, images and HLS.
@file:Suppress("UNCHECKED_CAST")
package stubserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPInputStream

class Http(val code: Int, message: String) : Exception(message)
class Raw(val type: String, val bytes: ByteArray)

/** One request: path parameters, query, body, and the extra response headers a handler sets. */
class Call(val ex: HttpExchange, val path: String) {
    val method: String = ex.requestMethod
    val p = mutableMapOf<String, String>()
    val out = mutableListOf<Pair<String, String>>()
    val query: Map<String, List<String>> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
        .map { it.substringBefore("=").dec() to it.substringAfter("=", "").dec() }.groupBy({ it.first }, { it.second })
    val body: ByteArray by lazy {
        val raw = ex.requestBody.readBytes()
        if (ex.requestHeaders.getFirst("Content-Encoding").equals("gzip", true)) GZIPInputStream(raw.inputStream()).readBytes() else raw
    }
    val json: Any? by lazy { if (body.isEmpty()) null else try { norm(StubServer.json.fromJson(String(body, Charsets.UTF_8))) } catch (e: Exception) { throw Http(400, "bad json") } }
    val obj: J get() = json as? J ?: throw Http(400, "object body expected")
    fun h(name: String): String? = ex.requestHeaders.getFirst(name)
    fun q(name: String) = query[name]?.firstOrNull()
    fun id(name: String) = p[name]?.toLongOrNull() ?: throw Http(404, "no such $name")
    fun cookie(name: String) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter("=")

    /** Page `page` (from 0) of `limit` items, with the paging headers Paginatable reads. */
    fun <T> page(list: List<T>, f: (T) -> Any?): List<Any?> {
        val page = q("page")?.toIntOrNull() ?: 0; val limit = (q("limit")?.toIntOrNull() ?: 18).coerceAtLeast(1)
        val last = maxOf(0, (list.size - 1) / limit)
        fun link(n: Int) = "<http://${h("Host")}$path?page=$n&limit=$limit>"
        out += "x-total-count" to "${list.size}"
        out += "x-page-first" to "0"; out += "x-page-last" to "$last"
        val rels = mutableListOf(link(0) + "; rel=\"first\"", link(last) + "; rel=\"last\"")
        if (page < last) { out += "x-page-next" to "${page + 1}"; rels += link(page + 1) + "; rel=\"next\"" }
        if (page > 0) { out += "x-page-prev" to "${page - 1}"; rels += link(page - 1) + "; rel=\"prev\"" }
        out += "link" to rels.joinToString(", ")
        return list.drop(page * limit).take(limit).map(f)
    }
}

fun String.dec(): String = URLDecoder.decode(replace("+", "%2B"), "UTF-8")
fun J.str(vararg k: String) = k.firstNotNullOfOrNull { this[it]?.toString() }
fun J.lng(vararg k: String) = k.firstNotNullOfOrNull { when (val v = this[it]) { is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null } }
fun J.bool(vararg k: String) = k.firstNotNullOfOrNull { this[it] as? Boolean }

/** Moshi reads every number as Double; whole numbers become Long so ids are written back as integers. */
fun norm(v: Any?): Any? = when (v) {
    is Double -> if (v == Math.floor(v) && !v.isInfinite() && Math.abs(v) < 1e15) v.toLong() else v
    is Map<*, *> -> v.entries.associate { it.key as String to norm(it.value) }
    is List<*> -> v.map { norm(it) }
    else -> v
}

class Route(val method: String, pattern: String, val h: Call.() -> Any?) {
    private val names = Regex("\\{([^}]+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    private val re = Regex(pattern.replace(Regex("\\{[^}]+}"), "([^/]+)"))
    fun match(c: Call): Boolean {
        if (c.method != method) return false
        val m = re.matchEntire(c.ex.requestURI.rawPath) ?: return false
        names.forEachIndexed { i, n -> c.p[n] = m.groupValues[i + 1].dec() }
        return true
    }
}

class StubServer(private val dataFile: File = File(System.getProperty("stubserver.data") ?: "stubs/server/data/content.json")) {
    companion object {
        val json = Moshi.Builder().build().adapter(Any::class.java).lenient()
        @JvmStatic fun main(args: Array<String>) {
            val s = (args.getOrNull(1)?.let { StubServer(File(it)) } ?: StubServer()).start(args.getOrNull(0)?.toInt() ?: 0)
            println(s.baseUrl)
        }
    }

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    lateinit var store: Store
    /** "METHOD /path status" of every request, for tests (e.g. to count token refreshes). */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val port: Int get() = http!!.address.port
    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"
    val npBaseUrl: String get() = baseUrl
    val acBaseUrl: String get() = baseUrl
    private val routes: List<Route> by lazy { media() + npRoutes(store) + acRoutes(store) }

    fun start(port: Int = 0): StubServer {
        store = Store(norm(json.fromJson(dataFile.readText())) as J) { baseUrl }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }; executor = pool; start()
        }
        return this
    }

    fun stop() { http?.stop(0); pool?.shutdownNow(); http = null }

    /** Makes every academia token issued so far stale: the next AC call with one gets 401. */
    fun expireTokens() = synchronized(store) { store.tokens.clear() }

    private fun handle(ex: HttpExchange) {
        val c = Call(ex, ex.requestURI.path)
        var code: Int; var type = "application/json; charset=utf-8"; var bytes: ByteArray
        try {
            val r = routes.firstOrNull { it.match(c) } ?: throw Http(404, "no route ${c.method} ${c.path}")
            val res = synchronized(store) { r.h(c) }
            code = if (res == null || res == Unit) 204 else 200
            bytes = when (res) { null, Unit -> ByteArray(0); is Raw -> { type = res.type; res.bytes }; else -> json.toJson(res).toByteArray() }
        } catch (e: Http) {
            code = e.code; bytes = json.toJson(mapOf("status" to e.code, "code" to e.code, "message" to e.message)).toByteArray()
        } catch (e: Exception) {
            code = 500; bytes = json.toJson(mapOf("status" to 500, "code" to 500, "message" to e.toString())).toByteArray()
        }
        log += "${c.method} ${c.path} $code"
        c.out.forEach { ex.responseHeaders.add(it.first, it.second) }
        if (code != 204) ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (code == 204) -1 else bytes.size.toLong())
        if (code != 204) ex.responseBody.write(bytes)
        ex.close()
    }

    // region images, documents, HLS (no auth, as the app's player client sends none; the ticket QR needs the academia token)
    private fun media(): List<Route> {
        val s = { store }
        fun Call.png() = Raw("image/png", png(q("width")?.toIntOrNull() ?: 96, q("height")?.toIntOrNull() ?: 96, path.hashCode()))
        fun Call.upload(b: ByteArray?) = if (b != null) Raw("image/jpeg", b) else png()
        fun Call.video() = s().videoSeries[id("v")]?.a("videos")?.first { it.n("id") == id("v") } ?: throw Http(404, "no video")
        return listOf(
            Route("GET", "/images/users/{id}/icon") { upload(s().user(id("id"))?.icon) },
            Route("GET", "/images/users/{id}/cover") { upload(s().user(id("id"))?.cover) },
            Route("GET", "/users/{id}/cover") { upload(s().user(id("id"))?.cover) },
            Route("GET", "/v1/events/{id}/qrcode") {
                val u = acUser(s()); val e = s().event(id("id")) ?: throw Http(404, "no such event")
                if (s().appOf(e, u)?.status != "RESERVED") throw Http(403, "no ticket for this event")
                png()
            },
            Route("GET", "/images/.+") { png() },
            Route("GET", "/files/{s}/{d}.txt") {
                Raw("text/plain; charset=utf-8", (s().series.firstOrNull { it.n("id") == id("s") }?.a("documents")?.firstOrNull { it.n("id") == id("d") }
                    ?.s("text") ?: throw Http(404, "no document")).toByteArray())
            },
            Route("GET", "/hls/{v}/master.m3u8") {
                video()
                Raw("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720\nhigh.m3u8\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\nlow.m3u8\n").toByteArray())
            },
            Route("GET", "/hls/{v}/{q}.m3u8") {
                if (p["q"] !in listOf("high", "low", "sound")) throw Http(404, "no rendition")
                val sec = video().n("minutes")!! * 20.0
                Raw("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${Math.ceil(sec).toLong()}\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                    (0..2).joinToString("") { "#EXTINF:$sec,\n${p["q"]}_$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray())
            },
            Route("GET", "/hls/{v}/{q}_{i}.ts") {
                video(); if (id("i") !in 0..2) throw Http(404, "no segment")
                // MPEG-TS: PAT, PMT (one ADTS audio stream), one PES of two silent AAC frames, then null packets (PID 0x1FFF);
                // high carries more packets than low
                val n = if (p["q"] == "high") 16 else 4
                Raw("video/mp2t", ts(n))
            })
    }
    // endregion
}

/** [n] MPEG-TS packets a player can read tracks from: PAT, PMT with one AAC (ADTS) stream on PID 0x100, its PES, null packets. */
fun ts(n: Int): ByteArray {
    fun crc(b: List<Int>) = b.fold(-1) { c0, x -> var c = c0 xor (x shl 24); repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }; c }
    fun section(b: List<Int>) = listOf(0) + b + crc(b).let { c -> listOf(c ushr 24, c ushr 16, c ushr 8, c).map { it and 0xFF } }
    val pat = section(listOf(0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0))
    val pmt = section(listOf(2, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x0F, 0xE1, 0, 0xF0, 0))
    val adts = listOf(0xFF, 0xF1, 0x50, 0x80, 0x0A, 0xBF, 0xFC) + List(78) { 0 }
    val pes = listOf(0, 0, 1, 0xC0, 0, 178, 0x80, 0x80, 5, 0x21, 0, 1, 0, 1) + adts + adts
    val packets = listOf(listOf(0x40, 0, 0x10) + pat, listOf(0x50, 0, 0x10) + pmt, listOf(0x41, 0, 0x10) + pes)
    return ByteArray(188 * n) { i -> (if (i % 188 == 0) 0x47 else packets.getOrNull(i / 188)?.let { it.getOrElse(i % 188 - 1) { 0xFF } }
        ?: listOf(0x1F, 0xFF, 0x10).getOrElse(i % 188 - 1) { 0xFF }).toByte() }
}

/** A size-bounded PNG: an 8x8 symmetric block pattern in a colour taken from the seed (the request path). */
fun png(width: Int, height: Int, seed: Int): ByteArray {
    val w = width.coerceIn(8, 512); val h = height.coerceIn(8, 512)
    val fg = (seed and 0x7F7F7F) or 0x202020; val bg = 0xF2F2F2
    val raw = ByteArrayOutputStream()
    for (y in 0 until h) {
        raw.write(0)
        for (x in 0 until w) {
            val bx = minOf(x * 8 / w, 7 - x * 8 / w); val by = y * 8 / h
            val c = if ((seed ushr ((bx * 8 + by) % 31)) and 1 == 1) fg else bg
            raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255)
        }
    }
    val out = ByteArrayOutputStream(); val d = DataOutputStream(out)
    fun chunk(type: String, data: ByteArray) {
        val td = type.toByteArray() + data
        d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
    }
    d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
