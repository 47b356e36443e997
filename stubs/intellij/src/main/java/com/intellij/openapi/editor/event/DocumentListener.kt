// Stand-in for the IntelliJ Platform: told before and after each document change.
package com.intellij.openapi.editor.event

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
}
