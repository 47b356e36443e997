/*
 * Tests rename through the platform's renamer factories. A server rename changes both files, and a
 * linked-editing rename changes a begin/end block, with the name given through the test input
 * dialog. A server error and a read-only target file are reported in notifications. Each test
 * takes the single renamer that the registered factories offer for a.demo at the caret.
 */
package dev.ide.lsp.features

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.refactoring.rename.RenamerFactory
import dev.ide.lsp.testFramework.DemoProject
import dev.ide.lsp.testFramework.notifications
import dev.ide.lsp.testFramework.onEdt
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RenameTest {
    private val files = mapOf("a.demo" to "class Shape\nbegin outline\nend outline\n", "b.demo" to "class Circle : Shape\n")

    private fun DemoProject.renamer(editor: Editor) =
        ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory").extensionList.flatMap { it.createRenamers(dataContext(editor, "a.demo")) }.single()

    @Test
    fun serverRenameChangesEveryFile() = DemoProject(files).use { demo ->
        val editor = demo.openEditor("a.demo", offset = 7)
        val other = demo.openEditor("b.demo").document
        // b.demo refers to Shape, so the server's edit must change it as well.
        onEdt { (demo.renamer(editor) as TestableRenamer).performRename("Form") }
        assertEquals("class Form\nbegin outline\nend outline\n", editor.document.text)
        assertEquals("class Circle : Form\n", other.text)
    }

    @Test
    fun linkedEditingRangesRenameTheBlock() = DemoProject(files).use { demo ->
        val editor = demo.openEditor("a.demo", offset = files.getValue("a.demo").indexOf("outline") + 2)
        // The test dialog answers "frame" for the user; finally clears it so other tests get no
        // canned answer.
        TestDialogManager.setTestInputDialog { "frame" }
        try {
            onEdt { demo.renamer(editor).performRename() }
            assertEquals("class Shape\nbegin frame\nend frame\n", editor.document.text)

            TestDialogManager.setTestInputDialog { "9 lives" }
            onEdt { demo.renamer(editor).performRename() }
            // "9 lives" is refused, so the text stays the same and an error hint names the invalid
            // input.
            assertEquals("class Shape\nbegin frame\nend frame\n", editor.document.text)
            assertTrue(HintManager.getInstance().hints.last().contains("'9 lives' is not a valid name"))
        } finally {
            TestDialogManager.setTestInputDialog(null)
        }
    }

    @Test
    fun serverErrorAndReadOnlyFileAreNotified() = DemoProject(files).use { demo ->
        val editor = demo.openEditor("a.demo", offset = 7)
        val other = demo.openEditor("b.demo").document
        val notifications = notifications()

        onEdt { (demo.renamer(editor) as TestableRenamer).performRename("9 lives") }
        // Given an invalid name, the server fails the request, and the notification carries its
        // JSON-RPC error code.
        assertTrue(notifications.last().content.contains("(code -32602)"))

        other.setReadOnly(true)
        onEdt { (demo.renamer(editor) as TestableRenamer).performRename("Form") }
        // With b.demo read-only, the rename is stopped and b.demo keeps its text.
        assertEquals("A file to change is read-only", notifications.last().content)
        assertEquals("class Circle : Shape\n", other.text)
    }
}
