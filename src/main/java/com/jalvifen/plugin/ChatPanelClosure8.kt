package com.jalvifen.plugin

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/** Updates the panel's controls whenever the connection state changes. */
internal class ChatPanelClosure8(
    private val chatService: ChatService,
    private val panel: ChatPanel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collectLatest cancels a pending collector body when a newer state arrives, but
        // invokeLater is queued immediately, so every state still reaches the EDT in order.
        chatService.connectionState.collectLatest { connectionState ->
            SwingUtilities.invokeLater {
                // Input and Send are enabled only in CONNECTED; the connect button is disabled
                // only while CONNECTING, so it cannot be pressed twice mid-handshake.
                when (connectionState) {
                    ConnectionState.DISCONNECTED -> {
                        panel.connectButton.text = "Connect"
                        panel.connectButton.isEnabled = true
                        panel.sendButton.isEnabled = false
                        panel.inputField.isEnabled = false
                    }
                    ConnectionState.CONNECTING -> {
                        panel.connectButton.text = "Connecting..."
                        panel.connectButton.isEnabled = false
                        panel.sendButton.isEnabled = false
                        panel.inputField.isEnabled = false
                    }
                    ConnectionState.CONNECTED -> {
                        panel.connectButton.text = "Disconnect"
                        panel.connectButton.isEnabled = true
                        panel.sendButton.isEnabled = true
                        panel.inputField.isEnabled = true
                    }
                    // ERROR keeps the same controls as DISCONNECTED and differs only in the button
                    // label.
                    ConnectionState.ERROR -> {
                        panel.connectButton.text = "Reconnect"
                        panel.connectButton.isEnabled = true
                        panel.sendButton.isEnabled = false
                        panel.inputField.isEnabled = false
                    }
                }
            }
        }
    }
}
