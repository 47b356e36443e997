// Stand-in for the IntelliJ Platform: the data an action is invoked with.
package com.intellij.openapi.actionSystem

interface DataContext {
    fun <T> getData(key: DataKey<T>): T?
}
