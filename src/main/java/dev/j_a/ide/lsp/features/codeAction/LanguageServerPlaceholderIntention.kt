package dev.j_a.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter

internal class LanguageServerPlaceholderIntention : IntentionAction {
    override fun getText(): String = TODO("job 4")
    override fun getFamilyName(): String = TODO("job 4")
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = TODO("job 4")
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?): Unit = TODO("job 4")
    override fun startInWriteAction(): Boolean = false

    suspend fun loadActionAdapter(project: Project, file: PsiFile, editor: Editor): LanguageServerActionAdapter = TODO("job 4")
}
