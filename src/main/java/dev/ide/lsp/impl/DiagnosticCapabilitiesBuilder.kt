package dev.ide.lsp.impl

import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Pull-diagnostic capabilities with the fields LSP 3.18 adds, which lsp4j's class does not hold yet. */
internal class DiagnosticCapabilitiesBuilder : DiagnosticCapabilities() {
    var relatedInformation: Boolean? = null
    var codeDescriptionSupport: Boolean? = null
    var dataSupport: Boolean? = null
    var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
}
