// Stand-in for the IntelliJ Platform: one document per file, loaded from disk (UTF-8) and saved back with its line separator.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.Files

class FileDocumentManager private constructor() {
    private class Entry(val file: VirtualFile, val crlf: Boolean, @Volatile var savedStamp: Long)

    private val documents = LinkedHashMap<VirtualFile, Document>()
    private val entries = HashMap<Document, Entry>()

    fun getDocument(file: VirtualFile): Document? = synchronized(this) {
        documents[file]?.let { return it }
        if (!file.isValid || file.isDirectory) return null
        val content = try { String(file.contentsToByteArray(), Charsets.UTF_8) } catch (e: IOException) { return null }
        val document = DocumentImpl(content.replace("\r\n", "\n").replace('\r', '\n')) { file.isWritable }
        documents[file] = document
        entries[document] = Entry(file, "\r\n" in content, document.modificationStamp)
        document
    }

    fun getCachedDocument(file: VirtualFile): Document? = synchronized(this) { documents[file] }

    fun getFile(document: Document): VirtualFile? = synchronized(this) { entries[document]?.file }

    fun isDocumentUnsaved(document: Document): Boolean =
        synchronized(this) { entries[document] }?.let { it.savedStamp != document.modificationStamp } ?: false

    /** Publishes FileDocumentManagerListener.beforeDocumentSaving, then writes the document if it is unsaved. */
    fun saveDocument(document: Document) {
        val entry = synchronized(this) { entries[document] } ?: return
        if (!isDocumentUnsaved(document)) return
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        val stamp = document.modificationStamp
        val text = document.text.let { if (entry.crlf) it.replace("\n", "\r\n") else it }
        try {
            Files.writeString(entry.file.toNioPath(), text, Charsets.UTF_8)
            entry.savedStamp = stamp
        } catch (e: IOException) {
            LOG.warn("Cannot save ${entry.file.path}", e)
        }
    }

    fun saveAllDocuments() = synchronized(this) { documents.values.toList() }.forEach(::saveDocument)

    companion object {
        private val LOG = Logger.getInstance(FileDocumentManager::class.java)
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
