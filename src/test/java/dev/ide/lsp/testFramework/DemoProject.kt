package dev.ide.lsp.testFramework

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities

/** The demo language server, started with the test's own class path; the test plugin.xml registers it. */
class DemoServerSupport : LanguageServerSupport() {
    override val descriptor: LanguageServerDescriptor<*> = DemoServerDescriptor(this, demoServerCommand())
}

class DemoServerDescriptor(support: LanguageServerSupport, private val command: List<String>, id: String = "demo") :
    LanguageServerDescriptor<LanguageServer>(id, support, LanguageServer::class.java) {
    override fun isSupported(file: VirtualFile): Boolean = file.extension == "demo"

    override fun createCommandLine(project: Project): List<String> = command
}

fun demoServerCommand(): List<String> =
    listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), "dev.demo.server.MainKt")

/** A temporary project of [files], opened as the IDE opens one: the plugin's startup starts the demo server. */
class DemoProject(files: Map<String, String>) : AutoCloseable {
    val dir: Path = Files.createTempDirectory("demo-project")
    val project: Project

    init {
        ApplicationManager.getApplication().setUnitTestMode(true)
        files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
        project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    }

    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.resolve(name).toString())!!

    fun configuration(): LanguageServerConfiguration<*> = LanguageServerManager.getInstance(project).serverConfigurations().single()

    fun openEditor(name: String, offset: Int = 0): Editor =
        onEdt { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(name), offset), true)!! }

    override fun close() {
        if (!project.isDisposed) ProjectManager.getInstance().closeAndDispose(project)
        dir.toFile().deleteRecursively()
    }
}

fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** Waits for what a server does asynchronously; fails after [timeoutMs]. */
fun <T : Any> waitFor(timeoutMs: Long = 10_000, what: String = "condition", probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        probe()?.let { return it }
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}
