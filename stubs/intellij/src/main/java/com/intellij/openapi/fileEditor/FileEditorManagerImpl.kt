// Stand-in for the IntelliJ Platform: the per-project editor list; opening and closing are published on the project bus.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.vfs.VirtualFile

internal class FileEditorManagerImpl(private val project: Project) : FileEditorManager(), Disposable {
    override fun getProject(): Project = project

    private val editors = LinkedHashMap<VirtualFile, Editor>()
    private var selected: VirtualFile? = null

    override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val file = descriptor.file
        var opened = false
        val editor = synchronized(this) {
            val editor = editors[file] ?: run {
                val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
                opened = true
                EditorFactory.getInstance().createEditor(document, project).also { editors[file] = it }
            }
            if (focusEditor || selected == null) selected = file
            editor
        }
        descriptor.targetOffset(editor.document)?.let(editor.caretModel::moveToOffset)
        if (opened) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        return editor
    }

    override fun openFile(file: VirtualFile, focusEditor: Boolean) {
        openTextEditor(OpenFileDescriptor(project, file, -1), focusEditor)
    }

    override fun closeFile(file: VirtualFile) {
        val editor = synchronized(this) {
            editors.remove(file)?.also { if (selected == file) selected = editors.keys.lastOrNull() }
        } ?: return
        EditorFactory.getInstance().releaseEditor(editor)
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    override fun getOpenFiles(): Array<VirtualFile> = synchronized(this) { editors.keys.toTypedArray() }
    override fun isFileOpen(file: VirtualFile): Boolean = synchronized(this) { file in editors }
    override fun getSelectedTextEditor(): Editor? = synchronized(this) { selected?.let { editors[it] } }

    /** On project disposal: releases the editors without events. */
    override fun dispose() {
        val all = synchronized(this) { editors.values.toList().also { editors.clear(); selected = null } }
        all.forEach(EditorFactory.getInstance()::releaseEditor)
    }

    companion object {
        @JvmStatic
        fun of(project: Project): FileEditorManager =
            (project as ProjectImpl).component(FileEditorManagerImpl::class.java) { FileEditorManagerImpl(project) }
    }
}
