/*
 * Registers the status bar widget "JalviFenStatus", creating a TunnelStatusWidget for each project
 * it is asked for.
 */
package com.jalvifen.plugin

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class TunnelStatusWidgetFactory : StatusBarWidgetFactory {
    override fun getId() = "JalviFenStatus"

    override fun getDisplayName() = "Query the Docs"

    override fun createWidget(project: Project): StatusBarWidget = TunnelStatusWidget(project)
}
