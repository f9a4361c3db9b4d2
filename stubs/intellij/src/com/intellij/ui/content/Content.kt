// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

class Content(val component: JComponent) {
    private var disposer: Disposable? = null

    fun setDisposer(disposer: Disposable) {
        this.disposer = disposer
    }

    fun getDisposer() = disposer
}

class ContentManager {
    val contents = mutableListOf<Content>()

    fun addContent(content: Content) {
        contents += content
    }
}

class ContentFactory {
    /**
     * Ignores displayName and isLockable, unlike IntelliJ, which shows the display name as the tab
     * title.
     */
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component)

    companion object {
        private val factory = ContentFactory()

        fun getInstance() = factory
    }
}
