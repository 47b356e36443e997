// Stand-in for the IntelliJ Platform: file documents and editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.io.IOException
import java.nio.file.Files

object FileDocumentManager {
  private val documents = HashMap<VirtualFile, Document>()
  fun getInstance() = this

  @Synchronized
  fun getDocument(file: VirtualFile) = documents[file] ?: runCatching { Files.readString(file.toNioPath()) }.getOrNull()?.let {
    Document(it.replace("\r\n", "\n"), file).also { document -> documents[file] = document }
  }

  fun getFile(document: Document) = document.file

  /**
   * Needs neither the EDT nor a write action here, unlike the platform.
   */
  fun saveDocument(document: Document) {
    val file = document.file?.takeIf { it.isValid && document.savedStamp != document.stamp } ?: return
    ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
    val stamp = document.stamp
    try {
      Files.writeString(file.toNioPath(), document.text)
      document.savedStamp = stamp
    } catch (e: IOException) {
      com.intellij.openapi.diagnostic.Logger.getInstance(javaClass).warn("Cannot save $file", e)
    }
  }

  fun saveAllDocuments() = synchronized(this) { documents.values.toList() }.forEach(::saveDocument)
}

interface FileDocumentManagerListener {
  fun beforeDocumentSaving(document: Document) {}

  companion object {
    val TOPIC = Topic("document saving", FileDocumentManagerListener::class.java)
  }
}

/** Use on the EDT. */
class FileEditorManager internal constructor(val project: Project) {
  private val editors = HashMap<VirtualFile, Editor>()

  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val file = descriptor.file
    val editor = editors[file] ?: Editor(FileDocumentManager.getDocument(file) ?: return null, project).also {
      editors[file] = it
      publisher().fileOpened(this, file)
    }
    if (descriptor.offset >= 0) editor.caretModel.moveToOffset(descriptor.offset)
    return editor
  }

  fun closeFile(file: VirtualFile) {
    editors.remove(file) ?: return
    publisher().fileClosed(this, file)
  }

  private fun publisher() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

  companion object {
    fun getInstance(project: Project) = project.fileEditorManager
  }
}

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    val FILE_EDITOR_MANAGER = Topic("file editors", FileEditorManagerListener::class.java)
  }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int = -1) {
  fun navigate(requestFocus: Boolean) { FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) }
}
