/*
 * Holds one linked editing request's results: the old name, the document, the offset, the server
 * configuration id and the returned ranges.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

internal class LinkedEditingRangeTarget(val oldName: String, val uri: DocumentUri, val offset: Int, val configurationId: String, val ranges: LinkedEditingRanges)
