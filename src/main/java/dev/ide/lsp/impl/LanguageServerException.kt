/*
 * Exception whose message becomes an empty string when omitted or null.
 */
package dev.ide.lsp.impl

internal class LanguageServerException @JvmOverloads constructor(message: String? = null) : Exception(message ?: "")
