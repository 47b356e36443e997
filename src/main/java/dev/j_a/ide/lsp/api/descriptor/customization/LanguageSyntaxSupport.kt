package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** What the client knows of the language's syntax without asking the server. */
open class LanguageSyntaxSupport {
    /** The identifier at or just before [offset], or null when there is none. */
    open fun findIdentifierRange(document: Document, offset: Int, psiFile: PsiFile?): TextRange? {
        val text = document.charsSequence
        var start = offset
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        var end = offset
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
