package dev.ide.lsp.features.rename

import com.intellij.openapi.editor.Editor
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget

/** Asks the new name for [target], checks it and replaces every linked range in one command. */
internal fun showLinkedRanges(editor: Editor, target: LinkedEditingRangeTarget) {
    TODO("job 5")
}
