// Stand-in for the IntelliJ Platform: a data context built from key/value pairs.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

class SimpleDataContext private constructor(private val values: Map<String, Any>) : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? = values[key.name] as T?

    class Builder internal constructor() {
        private val values = LinkedHashMap<String, Any>()

        fun <T> add(key: DataKey<T>, value: T?): Builder = apply { if (value != null) values[key.name] = value }
        fun build(): DataContext = SimpleDataContext(values.toMap())
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
