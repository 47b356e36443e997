/*
 * Performs a code action or command from a server. The workspace edit comes first, in a write
 * command titled with the action's title, and the command is then sent through
 * workspace/executeCommand.
 */
package dev.j_a.ide.lsp.api.features.codeAction

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.ide.lsp.impl.WorkspaceEditException
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either

class LanguageServerActionAdapter(private val configuration: LanguageServerConfiguration<*>, private val action: Either<Command, CodeAction?>) {
    suspend fun perform(editor: Editor?) {
        // A Command has no right side, so codeAction and edit are null for it.
        val codeAction = action.right
        val edit = codeAction?.edit
        try {
            if (edit != null) writeCommandAction(configuration.project, codeAction.title) { WorkspaceEditApplier.applyWorkspaceEdit(configuration, edit) }
        } catch (e: WorkspaceEditException) {
            return withContext(Dispatchers.EDT) { WorkspaceEditApplier.showError(editor, e) }
        }
        // A bare Command is used as is; otherwise the action's own command is used, if it has one.
        val command = action.left ?: codeAction?.command ?: return
        // The result of executeCommand is not used.
        configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
    }
}
