/*
 * Keeps per-project settings for a service URL and an auto-connect flag, which the platform
 * persists through the State holder, plus an access token kept in the password safe. The platform
 * calls getState and loadState, and the serviceUrl and autoConnect properties read and write
 * whichever State is current. getToken, preloadToken and setToken share cachedToken and
 * tokenLoaded, and once the token is loaded the cache answers without touching the safe.
 */
package com.jalvifen.plugin

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "JalviFenSettings", storages = [Storage("query-the-docs.xml")])
class ChatSettings : PersistentStateComponent<ChatSettings.State> {

    class State {
        var serviceUrl: String = "wss://service.example/search"
        var autoConnect: Boolean = true
    }

    private var myState = State()

    override fun getState(): State = myState

    override fun loadState(state: State) {
        myState = state
    }

    var serviceUrl: String
        get() = myState.serviceUrl
        set(value) { myState.serviceUrl = value }

    var autoConnect: Boolean
        get() = myState.autoConnect
        set(value) { myState.autoConnect = value }

    /** In-memory cache of the token stored in the password safe. */
    @Volatile
    var cachedToken: String? = null
        private set

    private var tokenLoaded = false

    /**
     * On the dispatch thread before loading, returns the cache, possibly null, and leaves
     * tokenLoaded false, so a later call off that thread still reads the safe.
     */
    fun getToken(): String? {
        if (tokenLoaded) return cachedToken
        // Never read the password safe on the EDT.
        if (ApplicationManager.getApplication().isDispatchThread) return cachedToken
        cachedToken = PasswordSafe.instance.getPassword(credentialAttributes)
        tokenLoaded = true
        return cachedToken
    }

    /** Warms the token cache on a pooled thread. */
    fun preloadToken() {
        ApplicationManager.getApplication().executeOnPooledThread {
            cachedToken = PasswordSafe.instance.getPassword(credentialAttributes)
            tokenLoaded = true
        }
    }

    /**
     * Writes the safe before the cache, so later getToken calls return this token without reading
     * the safe again.
     */
    fun setToken(token: String) {
        PasswordSafe.instance.setPassword(credentialAttributes, token)
        cachedToken = token
        tokenLoaded = true
    }

    companion object {
        fun getInstance(project: Project): ChatSettings = project.getService(ChatSettings::class.java)

        private val credentialAttributes = CredentialAttributes("JalviFen \u2014 key")
    }
}
