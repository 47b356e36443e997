package dev.ide.lsp.features

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.ReadOnlyModificationException
import dev.ide.lsp.features.diagnostics.LanguageServerDiagnosticsAnnotatorCache
import dev.ide.lsp.features.documentSynchronization.TextSync
import dev.ide.lsp.impl.*
import dev.ide.lsp.testFramework.*
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.nio.file.Files

class DiagnosticsTest {
    @Test
    fun pushedDiagnosticIsAnnotatedAndItsFixApplied() = DemoProject(mapOf("a.demo" to "fun draw\n")).use { demo ->
        val editor = demo.openEditor("a.demo")
        demo.edit(editor) { it.replaceString(0, 0, "TODO ") }
        // singleOrNull gives null while there are zero or several annotations, so waitFor keeps
        // polling until the diagnostic for the edited text is the only one.
        val annotation = waitFor(what = "annotation") { demo.annotate(editor, "a.demo").singleOrNull() }
        assertEquals("TODO found", annotation.message)
        assertEquals(HighlightSeverity.WARNING, annotation.severity)
        assertEquals("TODO", annotation.range!!.subSequence(editor.document.charsSequence))

        val fix = annotation.fixes.single { it.text == "Replace TODO with DONE" }
        onEdt { fix.invoke(demo.project, editor, demo.psiFile("a.demo")) }
        assertEquals("DONE fun draw\n", editor.document.text)
    }

    @Test
    fun refreshPullsWorkspaceDiagnosticsAndStaleVersionsAreNotReturned() = DemoProject(mapOf("a.demo" to "TODO\n")).use { demo ->
        val editor = demo.openEditor("a.demo")
        // The cast to ServerSession gives access to its client, which is used below to play the
        // server's refresh request.
        val configuration = demo.configuration() as ServerSession<*>
        val uri = configuration.uriFromClient(demo.file("a.demo")).serverUri
        // the pull at server start may have seen version 1 and the server would answer "unchanged"; no pull has seen version 2
        waitFor(what = "version 1") { LanguageServerDiagnosticsAnnotatorCache[configuration, VersionedTextDocumentIdentifier(uri, 1)] }
        demo.edit(editor) { it.replaceString(it.textLength, it.textLength, "\n") }
        // The version is read from TextSync, so the key matches the version that was actually sent
        // after the edit.
        val current = VersionedTextDocumentIdentifier(uri, TextSync.version(configuration, uri))
        val pushed = waitFor(what = "pushed diagnostics") { LanguageServerDiagnosticsAnnotatorCache[configuration, current] }

        runBlocking { configuration.client.refreshDiagnostics() }
        // The check is by identity: the pulled answer is stored under the same key as the pushed
        // one, so only a new object shows the pull has landed.
        val pulled = waitFor(what = "pulled diagnostics") { LanguageServerDiagnosticsAnnotatorCache[configuration, current]?.takeIf { it !== pushed } }
        assertEquals(pushed.diagnostics, pulled.diagnostics)

        // A lookup for the previous version must give null, so diagnostics of outdated text are
        // not returned.
        assertNull(LanguageServerDiagnosticsAnnotatorCache[configuration, VersionedTextDocumentIdentifier(uri, current.version - 1)])
    }

    @Test
    fun workspaceEditRules() = DemoProject(mapOf("a.demo" to "class A\nclass B\n", "b.demo" to "fun f\n")).use { demo ->
        val configuration = demo.configuration()
        val a = configuration.uriFromClient(demo.file("a.demo")).serverUri
        val b = configuration.uriFromClient(demo.file("b.demo")).serverUri
        fun range(line: Int, from: Int, to: Int) = Range(Position(line, from), Position(line, to))
        fun apply(edit: WorkspaceEdit) = onEdt { WorkspaceEditApplier.applyWorkspaceEdit(configuration, edit) }
        val documentA = demo.openEditor("a.demo").document

        // Both ranges are columns 6 to 7, the single letters "A" and "B"; replacing them gives
        // "class Alpha\nclass Beta\n".
        apply(WorkspaceEdit(mapOf(a to listOf(TextEdit(range(0, 6, 7), "Alpha"), TextEdit(range(1, 6, 7), "Beta")))))
        assertEquals("class Alpha\nclass Beta\n", documentA.text)

        val textEdit = TextDocumentEdit(VersionedTextDocumentIdentifier(b, null), listOf(TextEdit(range(0, 4, 5), "g")))
        try {
            // Deleting the non-existent "a.demo.x" fails first, and with abort handling the text
            // edit on b.demo after it is never applied.
            apply(WorkspaceEdit(listOf(Either.forRight(DeleteFile("$a.x")), Either.forLeft(textEdit))))
            fail("a failing change aborts the edit")
        } catch (e: WorkspaceEditException) {
            assertEquals("fun f\n", demo.openEditor("b.demo").document.text)
        }
        val failing = ApplyWorkspaceEditParams(WorkspaceEdit(listOf(Either.forRight(DeleteFile("$a.x")))))
        // The same failure, requested by the server through workspace/applyEdit, is answered with
        // isApplied = false instead of an exception.
        assertFalse(runBlocking { (configuration as ServerSession<*>).client.applyEdit(failing) }.isApplied)

        val d = a.replace("a.demo", "d.demo")
        // a.demo is deleted although it is open in an editor; afterwards the directory holds
        // exactly c.demo and d.demo.
        apply(WorkspaceEdit(listOf(Either.forRight(CreateFile(a.replace("a.demo", "c.demo"))), Either.forRight(RenameFile(b, d)), Either.forRight(DeleteFile(a)))))
        assertEquals(listOf("c.demo", "d.demo"), Files.list(demo.dir).map { it.fileName.toString() }.sorted().toList())

        val documentD = demo.openEditor("d.demo").document
        documentD.setReadOnly(true)
        // A read-only document makes the applier throw ReadOnlyModificationException, and the text
        // stays as it was.
        assertTrue(runCatching { apply(WorkspaceEdit(mapOf(d to listOf(TextEdit(range(0, 0, 0), "x"))))) }.exceptionOrNull() is ReadOnlyModificationException)
        assertEquals("fun f\n", documentD.text)
    }
}
