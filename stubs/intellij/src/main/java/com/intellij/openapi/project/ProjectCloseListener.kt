// Stand-in for the IntelliJ Platform: told on the application bus when a project closes.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

interface ProjectCloseListener {
    fun projectClosing(project: Project) {}
    fun projectClosed(project: Project) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ProjectCloseListener> = Topic("project close events", ProjectCloseListener::class.java)
    }
}
