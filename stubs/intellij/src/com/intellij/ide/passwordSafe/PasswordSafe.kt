// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
// Keeps its keys in the properties file named by the system property "passwordSafe.file", or in
// memory when none is named.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import java.io.File
import java.util.Properties

class PasswordSafe(private val file: File?) {
    private val keys = Properties().apply { file?.takeIf { it.exists() }?.reader()?.use { load(it) } }

    @Synchronized
    fun getPassword(attributes: CredentialAttributes): String? = keys.getProperty(attributes.serviceName)

    @Synchronized
    fun setPassword(attributes: CredentialAttributes, password: String) {
        keys.setProperty(attributes.serviceName, password)
        file?.writer()?.use { keys.store(it, null) }
    }

    companion object {
        val instance = PasswordSafe(System.getProperty("passwordSafe.file")?.let(::File))
    }
}
