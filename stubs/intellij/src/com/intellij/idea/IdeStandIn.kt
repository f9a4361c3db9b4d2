// Stand-in for the IntelliJ Platform's host (not the real IDE): reads META-INF/plugin.xml from the
// classpath, creates what it registers, and opens one project in a frame with the tool window, a
// status bar holding the widgets, and a Settings button that shows the configurables in a dialog.
package com.intellij.idea

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.project.StandInProject
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class StandInStatusBar : JPanel(FlowLayout(FlowLayout.RIGHT)), StatusBar {
    private val refreshers = mutableMapOf<String, () -> Unit>()

    fun addWidget(widget: StatusBarWidget) {
        // Only text presentations are shown here; the IDE's status bar also accepts icon and
        // multiple-text presentations, which this cast rejects.
        val presentation = widget.getPresentation() as StatusBarWidget.TextPresentation
        val label = JLabel()
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                presentation.getClickConsumer()?.consume(e)
            }
        })
        refreshers[widget.ID()] = {
            label.text = presentation.getText()
            label.toolTipText = presentation.getTooltipText()
        }
        add(label)
        widget.install(this)
        updateWidget(widget.ID())
    }

    override fun updateWidget(id: String) {
        refreshers[id]?.invoke()
    }
}

fun showSettings(owner: JFrame, configurable: Configurable) {
    val dialog = JDialog(owner, "Settings — ${configurable.getDisplayName()}", true)
    fun button(text: String, action: () -> Unit) = JButton(text).apply { addActionListener { action() } }
    dialog.add(configurable.createComponent(), BorderLayout.CENTER)
    configurable.reset()
    dialog.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        add(button("OK") {
            if (configurable.isModified()) configurable.apply()
            dialog.dispose()
        })
        add(button("Cancel") {
            configurable.reset()
            dialog.dispose()
        })
        add(button("Apply") { if (configurable.isModified()) configurable.apply() })
    }, BorderLayout.SOUTH)
    dialog.setSize(560, 300)
    dialog.setLocationRelativeTo(owner)
    dialog.isVisible = true
}

private val plugin by lazy {
    DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(StandInProject::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml"))
}

/** The classes that META-INF/plugin.xml names in the [attribute] of each [tag]. */
fun registered(tag: String, attribute: String): List<Class<*>> {
    val nodes = plugin.getElementsByTagName(tag)
    return (0 until nodes.length).map { Class.forName((nodes.item(it) as Element).getAttribute(attribute)) }
}

fun main() {
    val project = StandInProject()
    SwingUtilities.invokeLater {
        val frame = JFrame("Query the Docs — stand-in IDE")
        val toolWindow = ToolWindow(ContentManager())
        // The content is created at startup here, while the IDE creates a tool window's content
        // only when the window is first shown.
        registered("toolWindow", "factoryClass").forEach {
            (project.create(it) as ToolWindowFactory).createToolWindowContent(project, toolWindow)
        }
        toolWindow.contentManager.contents.forEach { frame.add(it.component, BorderLayout.CENTER) }

        val statusBar = StandInStatusBar()
        statusBar.add(JButton("Settings").apply {
            addActionListener {
                registered("projectConfigurable", "instance").forEach { showSettings(frame, project.create(it) as Configurable) }
            }
        })
        val widgets = registered("statusBarWidgetFactory", "implementation").map {
            (project.create(it) as StatusBarWidgetFactory).createWidget(project)
        }
        widgets.forEach(statusBar::addWidget)
        frame.add(statusBar, BorderLayout.SOUTH)

        val listeners = registered("listener", "class").map { project.create(it) as ProjectManagerListener }
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) = listeners.forEach { it.projectOpened(project) }

            override fun windowClosing(e: WindowEvent) {
                listeners.forEach { it.projectClosing(project) }
                widgets.forEach { it.dispose() }
                toolWindow.contentManager.contents.forEach { it.getDisposer()?.dispose() }
            }
        })
        frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        frame.setSize(560, 720)
        frame.isVisible = true
    }
}
