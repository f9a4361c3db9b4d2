// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application {
    private val pool = Executors.newCachedThreadPool { Thread(it, "pooled").apply { isDaemon = true } }

    val isDispatchThread: Boolean
        get() = SwingUtilities.isEventDispatchThread()

    fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
}

object ApplicationManager {
    private val application = Application()

    fun getApplication(): Application = application
}
