/*
 * Test harness around a real IDE project. DemoProject writes the given files into a temporary
 * directory, opens it with ProjectManager so that the plugin starts the server described by
 * DemoServerSupport, and records that server's log messages. Its helpers open editors, build data
 * contexts, run the external annotator and perform write commands. onEdt runs a block on the Swing
 * event thread and rethrows its failure to the caller. waitFor polls every 20 ms for up to 10 s,
 * and notifications collects application notifications from the moment it is called.
 */
package dev.ide.lsp.testFramework

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/** The demo language server, started with the test's own class path; the test plugin.xml registers it. */
class DemoServerSupport : LanguageServerSupport() {
    /**
     * The server runs in a new JVM from the current java.home with this test's class path, so
     * dev.demo.server.MainKt must be on that class path.
     */
    override val descriptor: LanguageServerDescriptor<*> = DemoServerDescriptor(
        this, listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), "dev.demo.server.MainKt"),
    )
}

/**
 * id defaults to "demo"; a test that needs a server which cannot start passes its own id and
 * command.
 */
class DemoServerDescriptor(support: LanguageServerSupport, private val command: List<String>, id: String = "demo") :
    LanguageServerDescriptor<LanguageServer>(id, support, LanguageServer::class.java) {
    /**
     * Only files with the extension demo are sent to this server; a.txt, for example, is not.
     */
    override fun isSupported(file: VirtualFile): Boolean = file.extension == "demo"

    override fun createCommandLine(project: Project): List<String> = command
}

/** A temporary project of [files], opened as the IDE opens one: the plugin's startup starts the demo server. */
class DemoProject(files: Map<String, String>) : AutoCloseable {
    /**
     * A fresh directory for each instance, deleted recursively in close.
     */
    val dir: Path = Files.createTempDirectory("demo-project")
    val project: Project

    /** What the server logged (window/logMessage) since the project opened. */
    val logs = CopyOnWriteArrayList<String>()

    init {
        ApplicationManager.getApplication().setUnitTestMode(true)
        // The files are written before the project opens, so they exist when it loads.
        files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
        // The !! fails the test if the project cannot be opened.
        project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
        // Subscribed only after the project has opened, so log messages sent before this point are
        // not in logs.
        project.messageBus.connect().subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
            override fun logMessage(params: MessageParams) {
                logs += params.message
            }
        })
    }

    /**
     * Refreshing lets the VFS see files created on disk after startup, such as those made by
     * workspace edits; the !! fails for a missing file.
     */
    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.resolve(name).toString())!!

    /**
     * single() fails when there is no server configuration or more than one.
     */
    fun configuration(): LanguageServerConfiguration<*> = LanguageServerManager.getInstance(project).serverConfigurations().single()

    /**
     * Opening an editor needs the EDT; the caret is placed at offset, and the !! fails if no text
     * editor opens.
     */
    fun openEditor(name: String, offset: Int = 0): Editor =
        onEdt { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(name), offset), true)!! }

    /**
     * The project, editor and file are the context in which RenameTest asks for renamers.
     */
    fun dataContext(editor: Editor, name: String): DataContext = SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).add(CommonDataKeys.VIRTUAL_FILE, file(name)).build()

    fun psiFile(name: String): PsiFile = PsiManager.getInstance(project).findFile(file(name))!!

    /** Runs the plugin's annotator on the file as the highlighting pass does. */
    fun annotate(editor: Editor, name: String): List<Annotation> {
        @Suppress("UNCHECKED_CAST")
        val annotator = ExtensionPointName<ExternalAnnotator<Any, Any>>("com.intellij.externalAnnotator").extensionList.single()
        // A null result from collectInformation means there is nothing to annotate, so an empty
        // list is returned.
        val info = onEdt { annotator.collectInformation(psiFile(name), editor, false) } ?: return emptyList()
        val holder = AnnotationHolderImpl()
        // doAnnotate runs on the calling thread and only apply goes back to the EDT; a null result
        // leaves the holder empty.
        annotator.doAnnotate(info)?.let { onEdt { annotator.apply(psiFile(name), it, holder) } }
        return holder.annotations
    }

    /**
     * writeCommandAction wraps the change in a write action inside a command; runBlocking returns
     * only after it has finished.
     */
    fun edit(editor: Editor, action: (Document) -> Unit) = runBlocking { writeCommandAction(project, "edit") { action(editor.document) } }

    override fun close() {
        // The check lets close run even if the project was already disposed.
        if (!project.isDisposed) ProjectManager.getInstance().closeAndDispose(project)
        dir.toFile().deleteRecursively()
    }
}

fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // invokeAndWait returns only after the block has run, so result is set; called from the EDT
    // itself, invokeAndWait throws.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    // getOrThrow rethrows the block's exception in the calling thread, so failed assertions and
    // expected exceptions such as WorkspaceEditException reach the test.
    return result!!.getOrThrow()
}

/** Waits for what a server does asynchronously; fails after 10 s. */
fun <T : Any> waitFor(what: String, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // The probe runs before the deadline check, so the last attempt comes after the 10 seconds
        // have passed.
        probe()?.let { return it }
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The notifications shown from now on. */
fun notifications(): List<Notification> = CopyOnWriteArrayList<Notification>().also { list ->
    ApplicationManager.getApplication().messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
        override fun notify(notification: Notification) {
            list += notification
        }
    })
}
