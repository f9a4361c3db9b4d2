// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.credentialStore

/**
 * This stub takes only the service name; the platform's class also takes an optional user name.
 */
data class CredentialAttributes(val serviceName: String)
