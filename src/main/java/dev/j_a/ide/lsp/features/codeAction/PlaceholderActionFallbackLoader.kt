/*
 * Holds a placeholder intention together with the project, file and editor it targets, so that its
 * action adapter can be loaded later.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter

import kotlinx.coroutines.CoroutineScope

internal class PlaceholderActionFallbackLoader(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor,
) {
    /**
     * Each call delegates to the intention with the stored context and returns whatever adapter it
     * loads.
     */
    suspend operator fun invoke(scope: CoroutineScope): LanguageServerActionAdapter {
        return intention.loadActionAdapter(project, file, editor)
    }
}
