// Stand-in for the IntelliJ Platform: an object that releases its resources when disposed.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
