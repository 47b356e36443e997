// Stand-in for the IntelliJ Platform: notifications, printed.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  /**
   * The project is ignored: the platform publishes on a given project's bus, this stub only prints
   * and uses the application bus.
   */
  fun notify(project: Project?) {
    println("[$type] $title: $content")
    ApplicationManager.getApplication().messageBus.syncPublisher(Notifications.TOPIC).notify(this)
  }
}

class NotificationGroup internal constructor(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

object NotificationGroupManager {
  fun getInstance() = this
  fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)
}

interface Notifications {
  fun notify(notification: Notification) {}

  companion object {
    val TOPIC = Topic("Notifications", Notifications::class.java)
  }
}
