// Stand-in for the IntelliJ Platform: an open project (a folder on disk).
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus

interface Project : Disposable, UserDataHolder {
    val name: String
    val basePath: String?
    val isDisposed: Boolean
    val messageBus: MessageBus

    /** The project service registered for [serviceClass] in a plugin.xml; throws if none is registered. */
    fun <T> getService(serviceClass: Class<T>): T
}
