/*
 * Wraps a server's command or code action as an IDE intention; invoking it blocks under modal
 * progress while the action is loaded, resolved when needed, and performed in the editor.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A code action as a fix, resolved when chosen. */
internal class LanguageServerPlaceholderIntention(private val configurationId: String, private val action: Either<Command, CodeAction?>) : IntentionAction {
    /**
     * Uses the command's title, else the code action's; a null action gives an empty title.
     */
    override fun getText() = action.left?.title ?: action.right?.title.orEmpty()
    override fun getFamilyName() = i18n("codeAction.familyName")
    /**
     * Unavailable while the server marks the action disabled; a command or a null action has no
     * disabled field and stays available.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = action.right?.disabled == null
    /**
     * No write action is opened around invoke, because server requests run first under modal
     * progress.
     */
    override fun startInWriteAction() = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null || file == null) return
        runWithModalProgressBlocking(project, text) {
            PlaceholderActionLoader(this@LanguageServerPlaceholderIntention, project, file, editor)(this).perform(editor)
        }
    }

    suspend fun loadActionAdapter(project: Project, file: PsiFile, editor: Editor): LanguageServerActionAdapter {
        // single throws unless exactly one configuration has this id.
        val configuration = LanguageServerManager.getInstance(project).serverConfigurations().single { it.id == configurationId }
        // Resolves only a code action that has no edit, and only when the server offers
        // codeAction/resolve; otherwise the original action is used as is.
        val codeAction = action.right?.takeIf { it.edit == null && configuration.isSupported(file.virtualFile, ServerFeatures.TextDocument.codeActionResolve, null) }
            ?: return LanguageServerActionAdapter(configuration, action)
        // A null resolve result falls back to the unresolved action.
        val resolved = configuration.sendRequestAsync { it.textDocumentService.resolveCodeAction(codeAction) } ?: codeAction
        return LanguageServerActionAdapter(configuration, Either.forRight(resolved))
    }
}
