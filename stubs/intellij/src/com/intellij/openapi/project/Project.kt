// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

interface Project {
    fun <T : Any> getService(serviceClass: Class<T>): T
}

interface ProjectManagerListener {
    fun projectOpened(project: Project) {}
    fun projectClosing(project: Project) {}
}

/** The one project that the stand-in opens: keeps one instance of each service class. */
class StandInProject : Project {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    override fun <T : Any> getService(serviceClass: Class<T>): T =
        serviceClass.cast(services.computeIfAbsent(serviceClass, ::create))

    /** A new instance of [cls], through its constructor taking the project or else its empty one. */
    fun create(cls: Class<*>): Any =
        cls.constructors.firstOrNull { it.parameterCount == 1 }?.newInstance(this) ?: cls.getDeclaredConstructor().newInstance()
}
