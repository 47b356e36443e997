// Stand-in for the IntelliJ Platform: action data.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.*

class SimpleDataContext private constructor(private val values: Map<DataKey<*>, Any>) : DataContext {
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>) = values[key] as T?

  class Builder {
    private val values = HashMap<DataKey<*>, Any>()
    fun <T> add(key: DataKey<T>, value: T?) = apply { if (value != null) values[key] = value }
    fun build(): DataContext = SimpleDataContext(values)
  }

  companion object {
    fun builder() = Builder()
  }
}
