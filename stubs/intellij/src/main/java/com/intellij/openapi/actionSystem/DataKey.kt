// Stand-in for the IntelliJ Platform: a typed key of a data context (one instance per name).
package com.intellij.openapi.actionSystem

import java.util.concurrent.ConcurrentHashMap

class DataKey<T> private constructor(val name: String) {
    fun getData(dataContext: DataContext): T? = dataContext.getData(this)

    override fun toString() = name

    companion object {
        private val keys = ConcurrentHashMap<String, DataKey<*>>()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
    }
}
