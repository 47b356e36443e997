// Stand-in for the IntelliJ Platform: notification groups by id (no registration needed).
package com.intellij.notification

import java.util.concurrent.ConcurrentHashMap

class NotificationGroupManager private constructor() {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    fun getNotificationGroup(groupId: String): NotificationGroup = groups.computeIfAbsent(groupId) { NotificationGroup(it) }

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
