// Stand-in for the IntelliJ Platform: a notification; notify() prints it and publishes it on the application bus.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        println("[$type] $title: $content")
        ApplicationManager.getApplication().messageBus.syncPublisher(Notifications.TOPIC).notify(this)
    }

    override fun toString() = "Notification($groupId, $type, $title: $content)"
}
