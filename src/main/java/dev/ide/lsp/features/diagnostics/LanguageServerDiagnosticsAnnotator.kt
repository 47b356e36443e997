package dev.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Shows the cached diagnostics of the document's current version, each with the code actions that name it. */
internal class LanguageServerDiagnosticsAnnotator :
    ExternalAnnotator<LanguageServerDiagnosticsAnnotator.Info, LanguageServerDiagnosticsAnnotator.Info>() {
    class Info(val document: Document, val entries: List<Pair<LanguageServerConfiguration<*>, DiagnosticsWithCodeActions>>)

    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): Info? {
        val virtualFile = file.virtualFile ?: return null
        val entries = LanguageServerManager.getInstance(file.project).findServerConfigurations { it.descriptor.isSupported(virtualFile) }
            .mapNotNull { configuration ->
                val uri = configuration.uriFromClient(virtualFile).serverUri
                val version = TextSync.version(configuration, uri) ?: return@mapNotNull null
                LanguageServerDiagnosticsAnnotatorCache[configuration, VersionedTextDocumentIdentifier(uri, version)]?.let { configuration to it }
            }
        return Info(editor.document, entries)
    }

    override fun doAnnotate(collectedInfo: Info): Info = collectedInfo

    override fun apply(file: PsiFile, annotationResult: Info, holder: AnnotationHolder) {
        for ((configuration, entry) in annotationResult.entries) {
            for (diagnostic in entry.diagnostics) {
                val range = configuration.positionEncoding.rangeToTextRange(annotationResult.document, diagnostic.range)
                var builder = holder.newAnnotation(diagnostic.severity.toHighlightSeverity(), diagnostic.message).range(range)
                entry.codeActions
                    .filter { it.isLeft || it.right?.diagnostics.let { names -> names == null || diagnostic in names } }
                    .forEach { builder = builder.withFix(LanguageServerPlaceholderIntention(configuration.id, it)) }
                builder.create()
            }
        }
    }

    private fun DiagnosticSeverity?.toHighlightSeverity(): HighlightSeverity = when (this) {
        DiagnosticSeverity.Error -> HighlightSeverity.ERROR
        DiagnosticSeverity.Warning, null -> HighlightSeverity.WARNING
        DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
        DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
    }
}
