package com.jalvifen.plugin

import com.intellij.openapi.project.StandInProject
import docsservice.startDocsService
import java.awt.Component
import java.awt.Container
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

const val GOOD_KEY = "good-key"

/**
 * Started once per JVM, on the first projectWithKey, so port 443 is bound only once.
 */
private val docsService by lazy { startDocsService(setOf(GOOD_KEY)) }

/** A new project whose key in the password safe is [key], with the docs service stand-in running. */
fun projectWithKey(key: String): StandInProject {
    docsService
    // The key goes through a throwaway project, because every project reads the one shared safe.
    ChatSettings.getInstance(StandInProject()).setToken(key)
    return StandInProject()
}

fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

/** Waits for [condition], then for the EDT to finish the update it is in. */
fun waitFor(what: String, condition: () -> Boolean) {
    // A 10 s deadline, checked every 20 ms.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
    onEdt {}
}

/** Every message that [service] emits from now on. */
fun received(service: ChatService): List<ChatMessage> = CopyOnWriteArrayList<ChatMessage>().also { list ->
    CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { service.messages.toList(list) }
}

/** [component] and everything under it, in order. */
fun all(component: Component): List<Component> =
    listOf(component) + ((component as? Container)?.components?.flatMap(::all) ?: emptyList())

/** The text of every label and HTML pane under [component], in order. */
fun texts(component: Component) = all(component).mapNotNull {
    when (it) {
        is JLabel -> it.text
        is JEditorPane -> it.document.getText(0, it.document.length).trim()
        else -> null
    }
}
