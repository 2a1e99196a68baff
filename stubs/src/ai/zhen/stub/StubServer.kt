// Stand-in for the app's backend server (in-memory, not the real service), for local runs and tests.
package ai.zhen.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * In-process stand-in for the backend the app talks to. Every route of `ZhenApi` plus the thread
 * SSE stream, with all state in memory and uploads / deliverables in a workspace folder.
 *
 * `StubServer(port = 0, accessCode = "zhen-dev").start()` returns the base URL (ending in "/");
 * [stop] ends it. [manifestVersionCode] is the versionCode `v1/app/manifest` announces.
 */
class StubServer(
    val port: Int = 0,
    val accessCode: String = "zhen-dev",
    val manifestVersionCode: Int = 114,
    workspace: File? = null,
    /** Pause between the steps of a running turn (content deltas, tool calls). */
    val stepDelayMs: Long = 40,
    /** Seconds a phone must wait before another code is sent. */
    val resendAfter: Int = 60,
    val host: String = "127.0.0.1",
) {
    val workspace: File = workspace ?: Files.createTempDirectory("zhen-stub-ws").toFile()
    internal val lock = Object()
    @Volatile internal var running = false
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    internal lateinit var workers: ExecutorService
    private val ids = AtomicLong()
    private val rnd = SecureRandom()
    private val routes = mutableListOf<Route>()

    /** Base URL, e.g. "http://127.0.0.1:8787/"; valid after [start]. */
    var baseUrl: String = ""
        private set

    internal val tokens = HashMap<String, String>()
    internal val auth = AuthArea(this)
    internal val enterprise = EnterpriseArea(this)
    internal val threads = ThreadArea(this)
    internal val files = WorkspaceArea(this)
    internal val extras = ExtrasArea(this)

    /** [port], or the one picked at the first start, so a restart keeps the URL the app saved. */
    private var boundPort = port

    fun start(): String {
        workspace.mkdirs()
        val daemons = { r: Runnable -> Thread(r, "zhen-stub").apply { isDaemon = true } }
        pool = Executors.newCachedThreadPool(daemons)
        workers = Executors.newCachedThreadPool(daemons)
        routes.clear()
        get("health", open = true) { mapOf("ok" to true) }
        auth.routes(); enterprise.routes(); threads.routes(); files.routes(); extras.routes()
        http = HttpServer.create(InetSocketAddress(host, boundPort), 64).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        running = true
        boundPort = http!!.address.port
        baseUrl = "http://$host:$boundPort/"
        extras.startScheduler()
        return baseUrl
    }

    fun stop() {
        running = false
        synchronized(lock) { lock.notifyAll() }
        http?.stop(0)
        pool?.shutdownNow()
        workers.shutdownNow()
    }

    /** Signs [username] in as `v1/auth/login` would and returns its bearer token (for tests that skip the login screen). */
    fun tokenFor(username: String): String = synchronized(lock) { auth.signIn(username, "admin")["token"] as String }

    // ── helpers shared by the areas ────────────────────────────────────────

    internal fun id(prefix: String) = "${prefix}_${ids.incrementAndGet()}"
    internal fun now(): String = Instant.now().toString()
    internal fun token(bytes: Int): String = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    internal fun digits(n: Int): String = (1..n).map { rnd.nextInt(10) }.joinToString("")

    internal fun get(path: String, open: Boolean = false, locked: Boolean = true, h: (Call) -> Any?) = route("GET", path, open, locked, h)
    internal fun post(path: String, open: Boolean = false, locked: Boolean = true, h: (Call) -> Any?) = route("POST", path, open, locked, h)
    internal fun put(path: String, h: (Call) -> Any?) = route("PUT", path, false, true, h)
    internal fun patch(path: String, h: (Call) -> Any?) = route("PATCH", path, false, true, h)
    internal fun delete(path: String, h: (Call) -> Any?) = route("DELETE", path, false, true, h)

    private fun route(method: String, path: String, open: Boolean, locked: Boolean, h: (Call) -> Any?) {
        val regex = Regex("^/" + path.split('/').joinToString("/") { if (it.startsWith("{")) "([^/]+)" else Regex.escape(it) } + "$")
        routes += Route(method, regex, open, locked, h)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.let { if (it.length > 1) it.trimEnd('/') else it }
            val matches = routes.filter { it.regex.matches(path) }
            val r = matches.firstOrNull { it.method == ex.requestMethod }
                ?: fail(if (matches.isEmpty()) 404 else 405, "not_found", "没有这个接口：${ex.requestMethod} $path")
            val params = r.regex.find(path)!!.groupValues.drop(1).map { decode(it) }
            val user = if (r.open) "" else synchronized(lock) { bearer(ex)?.let { tokens[it] } }
                ?: fail(401, "unauthorized", "登录已失效，请重新登录")
            val call = Call(ex, params, user)
            val out = if (r.locked) synchronized(lock) { r.h(call) } else r.h(call)
            when (out) {
                Streamed -> return
                null, Unit -> ex.sendResponseHeaders(204, -1)
                is Raw -> send(ex, 200, out.type, out.bytes)
                else -> send(ex, 200, "application/json; charset=utf-8", toJson(out).toString().toByteArray())
            }
        } catch (e: ApiError) {
            runCatching { send(ex, e.status, "application/json; charset=utf-8", envelope(e.code, e.message ?: "").toByteArray()) }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json; charset=utf-8", envelope("internal", e.toString()).toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private class Route(val method: String, val regex: Regex, val open: Boolean, val locked: Boolean, val h: (Call) -> Any?)
}

/** The error envelope `ZhenRepository.parseError` reads. */
internal fun envelope(code: String, message: String): String =
    buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) }.toString()

internal class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

/** Raw bytes answered as they are. */
internal class Raw(val bytes: ByteArray, val type: String)

/** The handler wrote and closed the response itself (SSE). */
internal object Streamed

internal fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

/** One request: path parameters, query, JSON body, and the signed-in user. */
internal class Call(val ex: HttpExchange, val p: List<String>, val user: String) {
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv -> decode(kv.substringBefore('=')) to decode(kv.substringAfter('=', "")) }
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(bytes)) as JsonObject }
            .getOrElse { fail(400, "bad_request", "请求体不是 JSON 对象") }
    }

    fun q(k: String): String? = query[k]?.takeIf { it.isNotEmpty() }
    fun s(k: String): String? = (body[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun d(k: String): Double? = s(k)?.toDoubleOrNull()
    fun b(k: String): Boolean? = s(k)?.toBooleanStrictOrNull()
    fun strs(k: String): List<String>? = (body[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
    fun need(k: String): String = s(k)?.takeIf { it.isNotBlank() } ?: fail(400, "invalid_request", "缺少字段 $k")
}

/** A mutable JSON-like record; null values are left out when it is sent. */
internal typealias Rec = MutableMap<String, Any?>

internal fun rec(vararg p: Pair<String, Any?>): Rec = linkedMapOf(*p)

/** A JSON value as plain Kotlin: strings, numbers (Long, else Double), booleans, lists, maps; null for JSON null. */
internal fun plain(e: JsonElement): Any? = when (e) {
    is JsonNull -> null
    is JsonPrimitive -> if (e.isString) e.content else e.content.toBooleanStrictOrNull() ?: e.content.toLongOrNull() ?: e.content.toDoubleOrNull() ?: e.content
    is JsonArray -> e.map { plain(it) }
    is JsonObject -> e.mapValuesTo(linkedMapOf()) { plain(it.value) }
}

/** Maps, lists, strings, numbers and booleans to JSON, leaving out map entries whose value is null. */
internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

/** `--port 8787 --access-code zhen-dev --version-code 114 --workspace DIR --resend-after 60 --host 127.0.0.1` */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val server = StubServer(
        port = opt["port"]?.toInt() ?: 8787,
        accessCode = opt["access-code"] ?: "zhen-dev",
        manifestVersionCode = opt["version-code"]?.toInt() ?: 114,
        workspace = opt["workspace"]?.let(::File),
        resendAfter = opt["resend-after"]?.toInt() ?: 60,
        host = opt["host"] ?: "127.0.0.1",
    )
    val url = server.start()
    println("Zhen stub server (stand-in backend) at $url  access code: ${server.accessCode}  workspace: ${server.workspace}")
    Thread.currentThread().join()
}
