// Stand-in for the IntelliJ Platform: a group notifications are created in.
package com.intellij.notification

class NotificationGroup internal constructor(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType): Notification =
        Notification(displayId, title, content, type)
}
