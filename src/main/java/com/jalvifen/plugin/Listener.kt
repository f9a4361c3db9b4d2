/*
 * When a project opens with auto-connect on and a service address set, this connects the project's
 * ChatService. It disconnects the service when the project closes.
 */
package com.jalvifen.plugin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener

class Listener : ProjectManagerListener {
    override fun projectOpened(project: Project) {
        val settings = ChatSettings.getInstance(project)
        if (settings.autoConnect && settings.serviceUrl.isNotBlank()) {
            ApplicationManager.getApplication().executeOnPooledThread {
                settings.preloadToken()
                // The key is loaded on the pooled thread, off the UI thread, before it is checked.
                // A null or blank key skips connect.
                if (!settings.getToken().isNullOrBlank()) {
                    ChatService.getInstance(project).connect()
                }
            }
        }
    }

    override fun projectClosing(project: Project) {
        ChatService.getInstance(project).disconnect()
    }
}
