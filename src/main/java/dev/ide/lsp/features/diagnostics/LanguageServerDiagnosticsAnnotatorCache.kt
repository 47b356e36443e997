/*
 * Keeps the latest diagnostics with code actions for each document, stored as user data on a
 * language server configuration. update writes an entry keyed by the document's unversioned
 * identifier, and get reads it back only when the stored version matches the requested one.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.util.containers.ContainerUtil

import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUris

import java.util.concurrent.ConcurrentMap

import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

internal object LanguageServerDiagnosticsAnnotatorCache {
    private val cacheKey: Key<ConcurrentMap<TextDocumentIdentifier, DiagnosticsWithCodeActions>> = PluginKey.create("")

    // Entries are stored per document without version; a hit is only returned for the exact version.
    @JvmStatic
    operator fun get(
        configuration: LanguageServerConfiguration<*>,
        documentIdentifier: VersionedTextDocumentIdentifier,
    ): DiagnosticsWithCodeActions? {
        val data = configuration.getUserData(cacheKey)?.get(DocumentUris.withoutVersion(documentIdentifier))
        // A stale entry yields null: cached version 3 looked up with version 4 returns null.
        return if (data?.documentIdentifier == documentIdentifier) data else null
    }

    @JvmStatic
    fun update(configuration: LanguageServerConfiguration<*>, diagnostics: DiagnosticsWithCodeActions) {
        val holder = configuration as UserDataHolderEx
        // When concurrent callers both find no map, putUserDataIfAbsent makes them share the one
        // stored first.
        val map = holder.getUserData(cacheKey)
            ?: holder.putUserDataIfAbsent(cacheKey, ContainerUtil.createConcurrentSoftMap())
        // This replaces any earlier version's entry for the same document.
        map.put(DocumentUris.withoutVersion(diagnostics.documentIdentifier), diagnostics)
    }
}
