// Stand-in for the IntelliJ Platform: a typed key for user data (compared by identity).
package com.intellij.openapi.util

class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}
