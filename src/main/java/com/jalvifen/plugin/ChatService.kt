/*
 * Keeps one OkHttp WebSocket per project to the docs service, authenticates it, and turns its JSON
 * frames into a connection state and a stream of chat messages. connect() sets CONNECTING at once,
 * reads the key and URL from ChatSettings on a pooled thread, and opens the socket. SocketListener
 * sends the key when the socket opens, and the "k" or "f" reply moves the state to CONNECTED or
 * ERROR. Later "r", "t" and "e" frames become Answer, Tip and Status messages. The webSocket field
 * is used from the caller's thread and from OkHttp's threads, so every access holds the service's
 * lock, and callbacks act only for the socket the field holds.
 */
package com.jalvifen.plugin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One per project: the WebSocket to the docs service, its connection state, and the hot stream of
 * chat messages that the panel shows; messages emitted while nobody collects are dropped.
 */
@Service(Service.Level.PROJECT)
class ChatService(private val project: Project) {
    /**
     * Written from the caller's thread and from OkHttp's threads; collectors see only the latest
     * value, so a quick CONNECTING then ERROR may show just ERROR.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Every emit here uses tryEmit, which never suspends: with collectors, up to 64 messages can
     * wait for the slowest one, and past that tryEmit returns false and the message is lost.
     */
    private val _messages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 64)
    val messages: SharedFlow<ChatMessage> = _messages.asSharedFlow()

    private val client = OkHttpClient()

    /** The socket of the latest connect; callbacks from an older one are ignored. */
    private var webSocket: WebSocket? = null

    fun connect() {
        // Set before the pooled thread starts, so a UI reading the state right after this call
        // already sees CONNECTING.
        _connectionState.value = ConnectionState.CONNECTING
        // connect() is also called on the EDT, where ChatSettings does not read the password safe.
        ApplicationManager.getApplication().executeOnPooledThread {
            val settings = ChatSettings.getInstance(project)
            val token = settings.getToken()
            if (token.isNullOrBlank()) {
                update(ConnectionState.ERROR, "API Key is required — set it in Settings")
            } else {
                // The URL is read on every connect, so a changed setting takes effect on the next
                // one.
                val request = Request.Builder().url(settings.serviceUrl).build()
                // Cancelling the old socket and storing the new one under one lock means the old
                // socket's onFailure, which waits for this lock in isCurrent, finds itself
                // replaced and changes nothing.
                synchronized(this) {
                    webSocket?.cancel()
                    webSocket = client.newWebSocket(request, SocketListener(token))
                }
            }
        }
    }

    fun disconnect() {
        // Taking and clearing the field under the lock makes this socket no longer current, so its
        // closing callbacks cannot replace the DISCONNECTED set below; the status is reported even
        // when no socket was open.
        val socket = synchronized(this) { webSocket.also { webSocket = null } }
        socket?.close(1000, "disconnect")
        update(ConnectionState.DISCONNECTED, "Disconnected")
    }

    /**
     * The question is echoed as a UserQuery before sending, so it shows even when the send fails.
     * For example, ("How?", "22", "express", "5") sends
     * {"op":"q","q":"How?","n":"22","f":"express","v":"5"}.
     */
    fun sendQuery(query: String, nodeVersion: String, framework: String, frameworkVersion: String) {
        _messages.tryEmit(ChatMessage.UserQuery(query))
        val frame = buildJsonObject {
            put("op", "q")
            put("q", query)
            put("n", nodeVersion)
            put("f", framework)
            put("v", frameworkVersion)
        }
        // A null socket and a false from send, which OkHttp returns once the socket is closing,
        // closed or failed or its outgoing buffer is full, both report Not connected.
        if (synchronized(this) { webSocket }?.send(frame.toString()) != true) {
            _messages.tryEmit(ChatMessage.Status("Not connected"))
        }
    }

    /**
     * Sets the state first, then adds a Status message with the given text.
     */
    private fun update(state: ConnectionState, status: String) {
        _connectionState.value = state
        _messages.tryEmit(ChatMessage.Status(status))
    }

    /**
     * Compares by identity, so a new socket to the same URL never passes for an old one.
     */
    private fun isCurrent(socket: WebSocket) = synchronized(this) { socket === webSocket }

    /**
     * Carries the key read for this socket, so a change in the settings affects only the next
     * connect.
     */
    private inner class SocketListener(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // JsonPrimitive(token) prints as a quoted, escaped JSON string, so quotes in a token
            // cannot break the frame; the key good-key gives {"op":"a","t":"good-key","r":"g"}.
            // The state stays CONNECTING until the reply.
            webSocket.send("""{"op":"a","t":${JsonPrimitive(token)},"r":"g"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from a socket that was replaced or disconnected are dropped before parsing.
            if (!isCurrent(webSocket)) return
            val msg = Json.parseToJsonElement(text).jsonObject
            // A missing or JSON-null "text" gives an empty body; ops other than the five below are
            // ignored.
            val body = msg.string("text") ?: ""
            when (val op = msg.string("op")) {
                "k", "f" -> {
                    val auth = if (op == "k") AuthResult("Connected to Query the Docs", false)
                    else AuthResult("Authentication failed — check API Key", true)
                    if (auth.isError) {
                        // Clearing the field before closing makes this socket no longer current,
                        // so the onClosing that follows cannot overwrite the ERROR set below.
                        synchronized(this@ChatService) { this@ChatService.webSocket = null }
                        webSocket.close(1000, "auth failed")
                    }
                    update(if (auth.isError) ConnectionState.ERROR else ConnectionState.CONNECTED, auth.text)
                }
                "r" -> _messages.tryEmit(ChatMessage.Answer(body, msg["sources"]?.jsonArray?.map { source ->
                    val fields = source.jsonObject
                    // Each of the four fields is null when its key is missing; a frame without
                    // "sources" gives the Answer null instead of a list.
                    Source(fields.string("framework"), fields.string("version"), fields.string("file"), fields.string("section"))
                }))
                "t" -> _messages.tryEmit(ChatMessage.Tip(body))
                "e" -> _messages.tryEmit(ChatMessage.Status(body))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close so the handshake completes. The field still holds this
            // socket afterwards, so a later sendQuery gets false from send and reports Not
            // connected.
            webSocket.close(1000, null)
            if (isCurrent(webSocket)) update(ConnectionState.DISCONNECTED, "Disconnected by the service")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A failure without a message reads as "Connection failed: null".
            if (isCurrent(webSocket)) update(ConnectionState.ERROR, "Connection failed: ${t.message}")
        }
    }

    /**
     * A missing key or JSON null gives null; an object or array under the key throws, since
     * jsonPrimitive accepts only primitives.
     */
    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        fun getInstance(project: Project): ChatService = project.getService(ChatService::class.java)
    }
}
