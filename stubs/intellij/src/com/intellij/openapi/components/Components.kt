// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)
