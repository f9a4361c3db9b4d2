/*
 * Tests ChatPanel as the tool window shows it, against the docs service that projectWithKey
 * starts: connecting and disconnecting with one button, a question sent with the picked Node and
 * framework versions that gets an answer with its sources or a tip, a blank question that sends
 * nothing, and controls enabled by connection state. Swing actions run on the EDT through onEdt,
 * and because replies arrive on other threads, every check of their effect polls with waitFor.
 */
package com.jalvifen.plugin

import com.intellij.idea.registered
import com.intellij.openapi.project.StandInProject
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatPanelTest {
    /** The tool window's panel, made by the factory that plugin.xml registers. */
    private fun toolWindowPanel(project: StandInProject): ChatPanel {
        // The factory is looked up through plugin.xml, so this also checks that the tool window is
        // registered.
        val toolWindow = ToolWindow(ContentManager())
        (project.create(registered("toolWindow", "factoryClass").single()) as ToolWindowFactory)
            .createToolWindowContent(project, toolWindow)
        // The factory must add exactly one content, whose component is the panel's root and whose
        // disposer is the panel itself.
        val content = toolWindow.contentManager.contents.single()
        val panel = content.getDisposer() as ChatPanel
        assertTrue(content.component === panel.rootPanel)
        onEdt {} // lets the panel's collectors subscribe
        return panel
    }

    private fun connect(panel: ChatPanel) {
        onEdt { panel.connectButton.doClick() }
        // The button reads Disconnect only once the service is connected, which the callers'
        // asserts rely on.
        waitFor("Disconnect") { panel.connectButton.text == "Disconnect" }
    }

    @Test
    fun `the tool window's panel connects and disconnects with its button`() {
        // GOOD_KEY is one of the keys the docs service accepts.
        val panel = toolWindowPanel(projectWithKey(GOOD_KEY))
        connect(panel)
        assertTrue(panel.inputField.isEnabled && panel.sendButton.isEnabled)
        waitFor("connected card") { "Connected to Query the Docs" in texts(panel.rootPanel) }

        // The same button disconnects once connected.
        onEdt { panel.connectButton.doClick() }
        waitFor("Connect") { panel.connectButton.text == "Connect" }
        assertFalse(panel.inputField.isEnabled)
        waitFor("disconnected card") { "Disconnected" in texts(panel.rootPanel) }
        panel.dispose()
    }

    @Test
    fun `a question goes with the picked versions and gets an answer from their docs, or a tip when nothing matches`() {
        val project = projectWithKey(GOOD_KEY)
        val panel = toolWindowPanel(project)
        // Subscribed before connect, since messages emitted while nobody collects are lost.
        val messages = received(ChatService.getInstance(project))
        connect(panel)
        onEdt {
            // The first two combo boxes in tree order are taken as the Node and framework pickers.
            val (node, framework) = all(panel.rootPanel).filterIsInstance<ComboBox<*>>()
            node.selectedIndex = 1 // Node 22
            framework.selectedIndex = 1 // Express 5
            panel.inputField.text = "  How do I name a wildcard in a route path? "
            panel.sendButton.doClick()
        }
        waitFor("answer") { messages.any { it is ChatMessage.Answer } }
        // The field is cleared once the question is sent.
        assertEquals("", panel.inputField.text)
        val answer = messages.filterIsInstance<ChatMessage.Answer>().single()
        // The answer text is the best section, heading first.
        assertTrue(answer.text.startsWith("## Route paths") && "*splat" in answer.text)
        val sources = answer.sources!!
        // The best match comes first in the sources.
        assertEquals(Source("express", "5", "routing.md", "Route paths"), sources.first())
        // Every source is either from the picked framework and version or from the picked Node
        // version.
        assertTrue(sources.all { it.framework == "express" && it.version == "5" || it.framework == "node" && it.version == "22" })
        waitFor("answer card") { texts(panel.rootPanel).any { it.startsWith("ANSWER") } }
        val shown = texts(panel.rootPanel)
        // The question's YOU card is shown above the ANSWER card.
        assertTrue(shown.indexOfFirst { it.startsWith("YOU") && "wildcard" in it } < shown.indexOfFirst { it.startsWith("ANSWER") })
        // The last card ends with the sources, each as [framework version — file].
        assertTrue("[express 5 — routing.md]" in shown.last())

        // Only the Node 18 and 20 docs have a test runner: with Node 22 picked, nothing matches.
        onEdt {
            panel.inputField.text = "Is there a built-in test runner?"
            // Enter in the field sends like the button.
            panel.inputField.postActionEvent()
        }
        waitFor("tip card") { texts(panel.rootPanel).any { it.startsWith("TIP") } }
        assertTrue(messages.last() is ChatMessage.Tip)
        panel.dispose()
    }

    @Test
    fun `a blank question sends nothing and leaves the field`() {
        // A panel built directly, with no key set and no connect.
        val project = StandInProject()
        val panel = ChatPanel(project)
        val messages = received(ChatService.getInstance(project))
        onEdt {
            panel.inputField.text = "   "
            panel.inputField.postActionEvent()
        }
        // No UserQuery was emitted, so the service was not asked.
        assertTrue(messages.isEmpty())
        assertEquals("   ", panel.inputField.text)
        panel.dispose()
    }

    @Test
    fun `the controls follow the connection state`() {
        // An empty key, so connecting must fail.
        val panel = toolWindowPanel(projectWithKey(""))
        assertEquals("Connect", panel.connectButton.text)
        assertTrue(panel.connectButton.isEnabled)
        assertFalse(panel.inputField.isEnabled || panel.sendButton.isEnabled)

        // While the key is read from the safe, the service is CONNECTING.
        synchronized(com.intellij.ide.passwordSafe.PasswordSafe.instance) {
            onEdt { panel.connectButton.doClick() }
            waitFor("Connecting...") { panel.connectButton.text == "Connecting..." }
            assertFalse(panel.connectButton.isEnabled || panel.inputField.isEnabled || panel.sendButton.isEnabled)
        }
        // A blank key ends in ERROR.
        waitFor("Reconnect") { panel.connectButton.text == "Reconnect" }
        assertTrue(panel.connectButton.isEnabled)
        assertFalse(panel.inputField.isEnabled || panel.sendButton.isEnabled)
        panel.dispose()
    }
}
