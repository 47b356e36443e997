// Stand-in for the IntelliJ Platform: the editors open in a project (Java, so Kotlin may use selectedTextEditor and getSelectedTextEditor()).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return FileEditorManagerImpl.of(project);
    }

    /** Opens the file's editor or reuses it, and moves its caret to the descriptor's position; null for files without a document. */
    public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);

    public abstract void openFile(VirtualFile file, boolean focusEditor);

    public abstract void closeFile(VirtualFile file);

    public abstract VirtualFile[] getOpenFiles();

    public abstract boolean isFileOpen(VirtualFile file);

    public abstract Editor getSelectedTextEditor();

    public abstract Project getProject();
}
