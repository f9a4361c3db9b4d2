// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import com.intellij.util.Consumer
import java.awt.event.MouseEvent

interface StatusBar {
    fun updateWidget(id: String)
}

interface StatusBarWidget : Disposable {
    fun ID(): String
    fun install(statusBar: StatusBar)
    fun getPresentation(): WidgetPresentation?

    interface WidgetPresentation {
        fun getTooltipText(): String?
        fun getClickConsumer(): Consumer<MouseEvent>?
    }

    interface TextPresentation : WidgetPresentation {
        fun getText(): String
        fun getAlignment(): Float
    }
}

interface StatusBarWidgetFactory {
    fun getId(): String
    fun getDisplayName(): String
    fun createWidget(project: Project): StatusBarWidget
}

/**
 * Here a class that holds the content manager it is given, while in IntelliJ ToolWindow is an
 * interface.
 */
class ToolWindow(val contentManager: ContentManager)

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
