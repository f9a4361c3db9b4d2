/*
 * Tests the settings page, the project listener and the status bar widget, each created from its
 * plugin.xml registration, against the docs service from projectWithKey. It checks that Test
 * Connection reports a good, a wrong and a blank key, that apply, isModified and reset agree with
 * what is stored, that opening a project connects only with auto-connect on while closing
 * disconnects, and that the widget's text and tooltip follow the state as its click connects and
 * disconnects.
 */
package com.jalvifen.plugin

import com.intellij.idea.registered
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.project.StandInProject
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import java.awt.Component
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest {
    /**
     * The first component of type T in tree order.
     */
    private inline fun <reified T> find(root: Component) = all(root).filterIsInstance<T>().first()

    private fun configurable(project: StandInProject) =
        project.create(registered("projectConfigurable", "instance").single()) as Configurable

    @Test
    fun `Test Connection reports each outcome`() {
        val page = configurable(projectWithKey(GOOD_KEY)).createComponent()!!
        val button = all(page).filterIsInstance<JButton>().single { it.text == "Test Connection" }
        // The result label is the last child of the button's container.
        val result = button.parent.components.last() as JBLabel
        // The same page is reused for all three keys; "  " counts as blank.
        for ((key, expected) in listOf(GOOD_KEY to "Connected and authenticated!",
            "wrong-key" to "Authentication failed — check API Key", "  " to "API Key is required")) {
            onEdt {
                find<JBPasswordField>(page).setText(key)
                button.doClick()
            }
            // Waiting for the button to be enabled again keeps the next click from landing while a
            // test is still running.
            waitFor(expected) { result.text == expected && button.isEnabled }
        }
    }

    @Test
    fun `Apply stores the key and the flag, and isModified and reset follow`() {
        val project = projectWithKey(GOOD_KEY)
        val configurable = configurable(project)
        val page = configurable.createComponent()!!
        val keyField = find<JBPasswordField>(page)
        val autoConnect = find<JBCheckBox>(page)
        // A fresh page matches the stored settings.
        assertFalse(configurable.isModified())
        autoConnect.isSelected = false
        configurable.apply()
        // The key was never loaded, so the field opened empty: it stays in the safe.
        assertEquals(GOOD_KEY, ChatSettings.getInstance(StandInProject()).getToken())
        keyField.setText("new-key")
        assertTrue(configurable.isModified())

        configurable.apply()
        // Apply stores the new key and, from the earlier apply, the cleared auto-connect flag.
        assertFalse(configurable.isModified())
        assertEquals("new-key", ChatSettings.getInstance(StandInProject()).getToken())
        assertFalse(ChatSettings.getInstance(project).autoConnect)

        keyField.setText("typed")
        autoConnect.isSelected = true
        assertTrue(configurable.isModified())
        // Reset drops the typed key and the checked box, restoring the stored key and flag.
        configurable.reset()
        assertEquals("new-key", String(keyField.password))
        assertFalse(autoConnect.isSelected || configurable.isModified())
    }

    @Test
    fun `project open connects only with auto-connect on, and closing disconnects`() {
        // The listener is created through its no-argument constructor.
        val listener = registered("listener", "class").single().getDeclaredConstructor().newInstance() as ProjectManagerListener
        val project = projectWithKey(GOOD_KEY)
        val state = ChatService.getInstance(project).connectionState
        listener.projectOpened(project)
        // Auto-connect is on unless turned off, so opening the project connects.
        waitFor("CONNECTED") { state.value == ConnectionState.CONNECTED }
        listener.projectClosing(project)
        // Checked without waiting: closing disconnects before projectClosing returns.
        assertEquals(ConnectionState.DISCONNECTED, state.value)

        val manual = projectWithKey(GOOD_KEY)
        ChatSettings.getInstance(manual).autoConnect = false
        listener.projectOpened(manual)
        // Gives a connect time to start before checking that none did.
        Thread.sleep(500)
        assertEquals(ConnectionState.DISCONNECTED, ChatService.getInstance(manual).connectionState.value)
    }

    @Test
    fun `the widget follows the state, and its click connects and disconnects`() {
        fun widget(project: StandInProject) = (project.create(registered("statusBarWidgetFactory", "implementation").single())
            as StatusBarWidgetFactory).createWidget(project)
        // A single click on a throwaway label.
        val click = MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)
        val widget = widget(projectWithKey(GOOD_KEY))
        val updates = mutableListOf<String>()
        // Records every repaint the widget asks of its status bar.
        widget.install(object : StatusBar {
            override fun updateWidget(id: String) {
                updates += id
            }
        })
        val shown = widget.getPresentation() as StatusBarWidget.TextPresentation
        // Disconnected shows the same "QTD: ..." text as an error; only the tooltip tells them
        // apart.
        assertEquals("QTD: ..." to "Query the Docs: Disconnected", shown.getText() to shown.getTooltipText())

        // A click while disconnected connects.
        shown.getClickConsumer()!!.consume(click)
        waitFor("Connected") { shown.getTooltipText() == "Query the Docs: Connected" }
        assertEquals("QTD: ON", shown.getText())
        // At least two repaints, each for the widget's own id.
        waitFor("repaint") { updates.size >= 2 && updates.all { it == "JalviFenStatus" } }
        shown.getClickConsumer()!!.consume(click)
        // Checked without waiting, so the text and tooltip must follow the state as soon as
        // disconnect returns.
        assertEquals("QTD: ..." to "Query the Docs: Disconnected", shown.getText() to shown.getTooltipText())
        widget.dispose()

        val failing = widget(projectWithKey("wrong-key")).getPresentation() as StatusBarWidget.TextPresentation
        // With a wrong key the click ends in ERROR, shown as Connection Error.
        failing.getClickConsumer()!!.consume(click)
        waitFor("Connection Error") { failing.getTooltipText() == "Query the Docs: Connection Error" }
        assertEquals("QTD: ...", failing.getText())
    }
}
