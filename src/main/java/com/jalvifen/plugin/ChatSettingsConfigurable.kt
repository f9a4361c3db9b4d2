/*
 * Builds the settings page for the docs search service, with an API key field, a fixed service
 * address, an auto-connect checkbox and a connection test. createComponent, isModified, apply and
 * reset copy or compare values between the form fields and the project's ChatSettings, whose
 * stored values are cachedToken and autoConnect. The test button reads the key and opens a
 * throwaway WebSocket on a background thread. It sends one auth message, waits for the first reply
 * or failure, and posts the outcome back to the Swing thread. apply writes the key only when the
 * field differs from the cached one.
 */
package com.jalvifen.plugin

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.util.ui.FormBuilder
import java.awt.Font
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The form shows this endpoint read-only and apply writes it to settings every time, so the user
 * cannot change it.
 */
private const val SERVICE_URL = "wss://docs-service.example/search"

class ChatSettingsConfigurable(private val project: Project) : Configurable {
    private val tokenField = JBPasswordField()
    private val urlLabel = JBLabel(SERVICE_URL).apply {
        font = Font("Monospaced", Font.PLAIN, font.size)
    }
    private val autoConnectCheckbox = JBCheckBox("Auto-connect on project open", true)
    private val testButton = JButton("Test Connection")
    private val testResultLabel = JBLabel("")
    /**
     * Null until createComponent first builds the form.
     */
    private var panel: JPanel? = null

    override fun getDisplayName() = "Query the Docs"

    override fun createComponent(): JComponent {
        val settings = ChatSettings.getInstance(project)
        // A missing cached key shows as an empty field, and isModified and apply treat the two as
        // equal.
        tokenField.text = settings.cachedToken ?: ""
        autoConnectCheckbox.isSelected = settings.autoConnect

        testButton.addActionListener { testConnection() }

        val testPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(testButton)
            add(Box.createHorizontalStrut(8))
            add(testResultLabel)
        }

        panel = FormBuilder.createFormBuilder()
            .addLabeledComponent("Service:", urlLabel)
            .addLabeledComponent("API Key:", tokenField)
            .addComponent(autoConnectCheckbox)
            .addComponent(testPanel)
            .addComponentFillVertically(JPanel(), 0)
            .panel

        return panel!!
    }

    private fun testConnection() {
        // Trimmed only for the test; apply and isModified use the untrimmed field text.
        val token = String(tokenField.password).trim()
        if (token.isBlank()) {
            testResultLabel.text = "API Key is required"
            return
        }

        // The button stays disabled until the worker posts its result, so the button can start
        // only one test at a time.
        testButton.isEnabled = false
        testResultLabel.text = "Connecting..."

        // Runs off the Swing thread because the test can block for up to 10 seconds on the latch.
        Thread {
            val result = try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder().url(SERVICE_URL).build()
                // Released by whichever comes first, a reply or a failure. Each callback sets
                // authResult before counting down, so the waiting thread sees that value.
                val latch = CountDownLatch(1)
                var authResult: String? = null

                val ws = client.newWebSocket(request, object : WebSocketListener() {
                    // Sends the auth message as soon as the socket opens; the reply's "op" tells the outcome
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // JsonPrimitive renders the key as a quoted JSON string, escaping any
                        // quotes or backslashes in it.
                        webSocket.send("""{"op":"a","t":${JsonPrimitive(token)},"r":"g"}""")
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // A reply that is not a JSON object lands in the catch as Invalid
                        // response. An object with no op value falls to Unexpected response.
                        authResult = try {
                            val msg = Json.parseToJsonElement(text).jsonObject
                            when (msg["op"]?.jsonPrimitive?.contentOrNull) {
                                "k" -> "Connected and authenticated!"
                                "f" -> "Authentication failed — check API Key"
                                else -> "Unexpected response"
                            }
                        } catch (_: Exception) {
                            "Invalid response"
                        }
                        // Only the first message is needed, so the socket is closed normally with
                        // code 1000 once it has been read.
                        webSocket.close(1000, "test done")
                        latch.countDown()
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        authResult = "Connection failed: ${t.message}"
                        latch.countDown()
                    }
                })

                val resultText: String
                // Waits 10 seconds, longer than the 5-second connect and read timeouts. On
                // timeout, cancel drops the socket at once and authResult is ignored.
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    resultText = "Timeout"
                    ws.cancel()
                } else {
                    resultText = authResult ?: "No response"
                }
                // Stops this one-off client's dispatcher threads so they do not linger after the
                // test.
                client.dispatcher.executorService.shutdown()
                resultText
            } catch (e: Exception) {
                "Error: ${e.message}"
            }

            // The label and button are Swing components, so they are updated only on the event
            // thread.
            SwingUtilities.invokeLater {
                testResultLabel.text = result
                testButton.isEnabled = true
            }
        }.start()
    }

    override fun isModified(): Boolean {
        val settings = ChatSettings.getInstance(project)
        // Compares the raw field text with the cached key, treating an absent key as empty.
        return String(tokenField.password) != (settings.cachedToken ?: "") ||
                autoConnectCheckbox.isSelected != settings.autoConnect
    }

    override fun apply() {
        val settings = ChatSettings.getInstance(project)
        // Writes the fixed address on every apply, whatever was stored before.
        settings.serviceUrl = SERVICE_URL
        // An untouched field, empty when the key was never loaded, leaves the stored key as it is.
        val token = String(tokenField.password)
        if (token != (settings.cachedToken ?: "")) settings.setToken(token)
        settings.autoConnect = autoConnectCheckbox.isSelected
    }

    /**
     * Discards unsaved edits by reloading both fields from settings.
     */
    override fun reset() {
        val settings = ChatSettings.getInstance(project)
        tokenField.text = settings.cachedToken ?: ""
        autoConnectCheckbox.isSelected = settings.autoConnect
    }
}
