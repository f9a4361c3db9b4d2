// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
