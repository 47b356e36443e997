// Stand-in for the IntelliJ Platform: a computation returning a value.
package com.intellij.openapi.util

fun interface Computable<T> {
    fun compute(): T
}
