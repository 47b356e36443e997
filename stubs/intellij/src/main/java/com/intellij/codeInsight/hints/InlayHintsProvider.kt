// Stand-in for the IntelliJ Platform: provides inlay hints of a file (extension point com.intellij.codeInsight.inlayProvider).
package com.intellij.codeInsight.hints

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface InlayHintsProvider<T : Any> {
    val key: SettingsKey<T>
    val name: String
    val previewText: String?
    fun createSettings(): T
    fun createConfigurable(settings: T): ImmediateConfigurable
    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}
