package dev.j_a.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A server's code action offered as a fix; the action is resolved only when it is chosen. */
internal class LanguageServerPlaceholderIntention(
    private val configurationId: String,
    private val action: Either<Command, CodeAction?>,
) : IntentionAction {
    override fun getText(): String = if (action.isLeft) action.left.title else action.right?.title.orEmpty()
    override fun getFamilyName(): String = LanguageServerMessageBundle.i18n("codeAction.familyName")
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = action.isLeft || action.right?.disabled == null
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor == null || file == null) return
        runWithModalProgressBlocking(project, text) {
            PlaceholderActionLoader(this@LanguageServerPlaceholderIntention, project, file, editor)(this).perform(editor)
        }
    }

    /** The action with its edit: resolved by the server when it came without one and the server resolves actions. */
    suspend fun loadActionAdapter(project: Project, file: PsiFile, editor: Editor): LanguageServerActionAdapter {
        val configuration = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == configurationId }.single()
        val codeAction = action.right
        val resolved = if (codeAction != null && codeAction.edit == null &&
            configuration.isSupported(file.virtualFile, ServerFeatures.TextDocument.codeActionResolve, null)
        ) {
            Either.forRight(configuration.sendRequestAsync { it.textDocumentService.resolveCodeAction(codeAction) } ?: codeAction)
        } else {
            action
        }
        return LanguageServerActionAdapter(configuration, resolved)
    }
}
