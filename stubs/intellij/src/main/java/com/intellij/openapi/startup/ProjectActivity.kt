// Stand-in for the IntelliJ Platform: work run once a project is opened (extension point com.intellij.postStartupActivity).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
