package dev.ide.lsp.features.diagnostics

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** The diagnostics of one version of a document, with the code actions the server offers for them. */
internal data class DiagnosticsWithCodeActions(
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val diagnostics: List<Diagnostic>,
    val codeActions: List<Either<Command, CodeAction?>>,
)
