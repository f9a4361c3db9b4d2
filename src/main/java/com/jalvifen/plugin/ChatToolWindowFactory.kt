/*
 * Puts a new ChatPanel's root panel into the tool window as one untitled content and makes the
 * panel that content's disposer.
 */
package com.jalvifen.plugin

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

class ChatToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = ChatPanel(project)
        val content = ContentFactory.getInstance().createContent(panel.rootPanel, "", false)
        // The panel is disposed along with the content.
        content.setDisposer(panel)
        toolWindow.contentManager.addContent(content)
    }
}
