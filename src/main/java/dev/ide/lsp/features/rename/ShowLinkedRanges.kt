package dev.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeRenameValidator
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget

/** Asks the new name for [target], checks it against the ranges' word pattern and replaces every linked range in one command. */
internal suspend fun showLinkedRanges(editor: Editor, target: LinkedEditingRangeTarget) {
    val project = editor.project ?: return
    val configuration = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == target.configurationId }.firstOrNull() ?: return
    val newName = Messages.showInputDialog(
        project, LanguageServerMessageBundle.i18n("rename.presentableText"), RefactoringBundle.message("rename.title"), null, target.oldName, null,
    ) ?: return
    val validation = target.ranges.wordPattern?.let { LinkedEditingRangeRenameValidator(it).validate(newName) }
    if (validation != null && !validation.isValid) {
        HintManager.getInstance().showErrorHint(editor, validation.message ?: "")
        return
    }
    val document = editor.document
    val textRanges = target.ranges.ranges.map { configuration.positionEncoding.rangeToTextRange(document, it) }
    writeCommandAction(project, RefactoringBundle.message("command.name.rename")) {
        textRanges.sortedByDescending { it.startOffset }.forEach { document.replaceString(it.startOffset, it.endOffset, newName) }
    }
}
