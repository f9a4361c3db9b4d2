// Stand-in for the remote docs service (not the real one): a WebSocket server with TLS on port 443
// that accepts the keys given at its start and answers questions from the markdown files in
// stubs/docs-service/docs, docs/<framework>/<version>/<file>.md with sections under "## " headings.
package docsservice

import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer

private val STOP_WORDS = setOf("the", "and", "how", "what", "does", "can", "for", "with", "use", "you", "are", "this",
    "that", "which", "why", "when", "where", "from", "into", "about", "have", "not", "its", "there", "should")

fun words(text: String) = text.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 2 && it !in STOP_WORDS }.toSet()

class Section(val framework: String, val version: String, val file: String, val title: String, val text: String) {
    val titleWords = words(title)
    val words = words(text)
}

fun loadSections(root: Path): List<Section> = Files.walk(root).use { paths ->
    paths.filter { it.toString().endsWith(".md") }.sorted().toList().flatMap { path ->
        val (framework, version, file) = root.relativize(path).map { it.toString() }
        Files.readString(path).split(Regex("(?m)^(?=## )")).filter { it.startsWith("## ") }.map { text ->
            Section(framework, version, file, text.lineSequence().first().removePrefix("## ").trim(), text.trim())
        }
    }
}

/**
 * Framework and version narrow the framework docs, the Node version the node docs ("" narrows
 * nothing); the sections sharing most words with the question win, a word in a heading counting twice.
 */
fun answer(sections: List<Section>, query: JsonObject): String {
    fun arg(key: String) = query[key]?.jsonPrimitive?.contentOrNull.orEmpty()
    val (node, framework, version) = listOf(arg("n"), arg("f"), arg("v"))
    val asked = words(arg("q"))
    val matched = sections.filter {
        if (it.framework == "node") node.isEmpty() || it.version == node
        else framework.isEmpty() || it.framework == framework && (version.isEmpty() || it.version == version)
    }.map { it to (it.words intersect asked).size + (it.titleWords intersect asked).size }
        .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
    if (matched.isEmpty()) {
        return reply("t", "Nothing in the docs matches that question; try other words, or another Node version or framework.")
    }
    return buildJsonObject {
        put("op", "r")
        put("text", matched.first().text)
        putJsonArray("sources") {
            matched.forEach {
                addJsonObject {
                    put("framework", it.framework)
                    put("version", it.version)
                    put("file", it.file)
                    put("section", it.title)
                }
            }
        }
    }.toString()
}

fun reply(op: String, text: String) = buildJsonObject {
    put("op", op)
    put("text", text)
}.toString()

class DocsServer(private val keys: Set<String>, private val sections: List<Section>) :
    WebSocketServer(InetSocketAddress(443)) {
    val started = CountDownLatch(1)

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() = started.countDown()

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = Json.parseToJsonElement(message).jsonObject
        when (msg["op"]?.jsonPrimitive?.contentOrNull) {
            "a" -> {
                val accepted = msg["t"]?.jsonPrimitive?.contentOrNull in keys
                conn.setAttachment(accepted)
                conn.send(if (accepted) """{"op":"k"}""" else """{"op":"f"}""")
            }
            "q" -> conn.send(if (conn.getAttachment<Boolean>() == true) answer(sections, msg) else reply("e", "Not authenticated"))
        }
    }
}

/** Starts the service on port 443 with the certificate kept in stubs/docs-service, and waits until it listens. */
fun startDocsService(keys: Set<String>): DocsServer {
    val password = "changeit".toCharArray()
    val store = KeyStore.getInstance("PKCS12")
    Files.newInputStream(Path.of("stubs/docs-service/service.p12")).use { store.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    val server = DocsServer(keys, loadSections(Path.of("stubs/docs-service/docs")))
    server.setWebSocketFactory(DefaultSSLWebSocketServerFactory(SSLContext.getInstance("TLS").apply {
        init(keyManagers.keyManagers, null, null)
    }))
    server.isReuseAddr = true
    server.start()
    check(server.started.await(10, TimeUnit.SECONDS)) { "the docs service did not start on port 443" }
    return server
}

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "give the accepted API key(s) as arguments" }
    startDocsService(args.toSet())
    println("Docs service stand-in listening on port 443")
}
