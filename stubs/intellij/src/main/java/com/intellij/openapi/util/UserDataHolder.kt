// Stand-in for the IntelliJ Platform: objects carrying typed user data.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
    /** Stores [value] unless the key already has one; returns the value now stored. */
    fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
}

/** Thread-safe user data holder. */
open class UserDataHolderBase : UserDataHolderEx {
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = (userData.putIfAbsent(key, value) ?: value) as T
}
