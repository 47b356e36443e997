package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.net.URI
import java.nio.file.Paths

/** Maps files to URIs: the IDE's `file://` URL on the client side, the RFC 3986 file URI on the server side. */
internal class ClientUriProvider {
    fun uriFromClient(file: VirtualFile): DocumentUri = DocumentUri(file.url, file.toNioPath().toUri().toString())

    fun uriFromServer(uri: String): DocumentUri {
        val parsed = URI(uri)
        val clientUri = if (parsed.scheme == "file") "file://" + Paths.get(parsed).toString().replace('\\', '/') else uri
        return DocumentUri(clientUri, uri)
    }
}
