/*
 * Shows the docs service connection state in the status bar and toggles the connection on click.
 * install starts a coroutine on the Main dispatcher that collects ChatService's connectionState
 * and asks the status bar to redraw this widget on each change. getText and getTooltipText then
 * read the current state value. dispose cancels the scope, which ends the collection.
 */
package com.jalvifen.plugin

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TunnelStatusWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.TextPresentation {
    private var statusBar: StatusBar? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, which lives until dispose.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun ID(): String = "JalviFenStatus"

    override fun install(statusBar: StatusBar) {
        this.statusBar = statusBar
        scope.launch {
            // Each emitted state only triggers a redraw; getText reads the state afresh when the
            // bar repaints.
            ChatService.getInstance(project).connectionState.collectLatest {
                statusBar.updateWidget(ID())
            }
        }
    }

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getText(): String {
        // Only CONNECTED gets its own text. The other three states share one text, and the tooltip
        // tells them apart.
        return when (ChatService.getInstance(project).connectionState.value) {
            ConnectionState.CONNECTED -> "QTD: ON"
            ConnectionState.CONNECTING -> "QTD: ..."
            ConnectionState.ERROR -> "QTD: ..."
            ConnectionState.DISCONNECTED -> "QTD: ..."
        }
    }

    override fun getTooltipText(): String {
        return when (ChatService.getInstance(project).connectionState.value) {
            ConnectionState.CONNECTED -> "Query the Docs: Connected"
            ConnectionState.CONNECTING -> "Query the Docs: Connecting..."
            ConnectionState.ERROR -> "Query the Docs: Connection Error"
            ConnectionState.DISCONNECTED -> "Query the Docs: Disconnected"
        }
    }

    override fun getAlignment(): Float = 0.5f

    /**
     * A click while CONNECTED disconnects; a click in any other state, including CONNECTING and
     * ERROR, calls connect.
     */
    override fun getClickConsumer() = Consumer<MouseEvent> {
        val service = ChatService.getInstance(project)
        if (service.connectionState.value == ConnectionState.CONNECTED) {
            service.disconnect()
        } else {
            service.connect()
        }
    }

    override fun dispose() {
        scope.cancel()
    }
}
