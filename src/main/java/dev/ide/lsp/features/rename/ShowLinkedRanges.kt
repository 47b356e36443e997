/*
 * Renames through linked editing ranges, and offers a renamer for files that have a server.
 * showLinkedRanges asks for a new name and checks it against the server's word pattern when one is
 * given. It then writes the name into every linked range in one undoable command.
 * LanguageServerRenamerFactory offers LanguageServerChoosingRenamer whenever a server's descriptor
 * supports the file.
 */
package dev.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeRenameValidator
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget

internal suspend fun showLinkedRanges(editor: Editor, target: LinkedEditingRangeTarget) {
    val project = editor.project ?: return
    // Returns quietly when the server with that id is no longer running or the dialog is
    // cancelled.
    val configuration = LanguageServerManager.getInstance(project).serverConfigurations().firstOrNull { it.id == target.configurationId } ?: return
    val newName = Messages.showInputDialog(project, i18n("rename.presentableText"), RefactoringBundle.message("rename.title"), null, target.oldName, null)
        ?: return
    val validation = target.ranges.wordPattern?.let { LinkedEditingRangeRenameValidator(it).validate(newName) }
    // The error hint shows an empty text when the validator gives no message.
    if (validation?.isValid == false) return HintManager.getInstance().showErrorHint(editor, validation.message ?: "")
    val document = editor.document
    // Replaces from the last range backwards so earlier offsets stay valid. For ranges at 10 and
    // 40, a name one character shorter written at 10 first would move the second range to 39.
    val ranges = target.ranges.ranges.map { configuration.positionEncoding.rangeToTextRange(document, it) }.sortedByDescending { it.startOffset }
    writeCommandAction(project, RefactoringBundle.message("command.name.rename")) {
        ranges.forEach { document.replaceString(it.startOffset, it.endOffset, newName) }
    }
}

internal class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val project = CommonDataKeys.PROJECT.getData(dataContext)
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext)
        // Requires both a project and a file in the data context.
        val served = project != null && file != null && LanguageServerManager.getInstance(project).serverConfigurations().any { it.descriptor.isSupported(file) }
        return if (served) listOf(LanguageServerChoosingRenamer(dataContext)) else emptyList()
    }
}
