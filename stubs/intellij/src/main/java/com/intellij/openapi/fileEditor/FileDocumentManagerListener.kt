// Stand-in for the IntelliJ Platform: told on the application bus before a document is saved.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.util.messages.Topic

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        @JvmField
        val TOPIC: Topic<FileDocumentManagerListener> = Topic("document save events", FileDocumentManagerListener::class.java)
    }
}
