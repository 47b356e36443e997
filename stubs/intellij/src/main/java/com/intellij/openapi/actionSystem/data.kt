// Stand-in for the IntelliJ Platform: action data.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

/** Equal by name. */
data class DataKey<T>(val name: String) {
  fun getData(dataContext: DataContext) = dataContext.getData(this)
}

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
  val EDITOR = DataKey<Editor>("editor")
  val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}
