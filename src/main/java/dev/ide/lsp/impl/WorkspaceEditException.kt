package dev.ide.lsp.impl

/** A workspace edit that could not be applied; what came before it in the edit stays applied. */
internal class WorkspaceEditException(message: String, cause: Throwable? = null) : Exception(message, cause)
