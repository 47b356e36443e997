// Stand-in for the IntelliJ Platform: told of each notification shown.
package com.intellij.notification

import com.intellij.util.messages.Topic

interface Notifications {
    fun notify(notification: Notification) {}

    companion object {
        @JvmField
        val TOPIC: Topic<Notifications> = Topic("Notifications", Notifications::class.java)
    }
}
