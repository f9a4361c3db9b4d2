package com.jalvifen.plugin

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope

/** Forwards every message from the chat service to the panel on the EDT. */
internal class ChatPanelClosure7(
    private val chatService: ChatService,
    private val panel: ChatPanel
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends for as long as the flow emits; each message is handed to the EDT because Swing
     * components are touched only there.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        chatService.messages.collect { message ->
            SwingUtilities.invokeLater { panel.addMessageCard(message) }
        }
    }
}
