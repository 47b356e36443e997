/*
 * Drives a scripted run of the language-server features against a demo server. ExampleSupport
 * declares a server for files with the extension demo, started as a child Java process. main
 * writes two such files to a temporary directory and opens that directory as a project. It then
 * calls each editor-facing extension point directly (sync, annotator, renamer, colour inlays,
 * hierarchies, go to symbol, structure view) and prints what each returns. UI work goes through
 * edt, which blocks until the event dispatch thread has run it, and dialog answers come from
 * standard input through answer. Steps depend on their order, because the renames change text that
 * later steps search for.
 */
package dev.ide.lsp.example

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.ide.hierarchy.*
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.ui.ColorChooser
import java.awt.Color
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.features.documentColor.DocumentColorInlayProvider
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer
import java.awt.Point
import java.awt.event.MouseEvent
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** The demo language server, started with the example's own class path. */
class ExampleSupport : LanguageServerSupport() {
    /**
     * The descriptor picks files by extension alone and builds the command line that
     * LanguageServerManager2.start passes to ProcessBuilder.
     */
    override val descriptor: LanguageServerDescriptor<*> = object : LanguageServerDescriptor<LanguageServer>("demo", this, LanguageServer::class.java) {
        override fun isSupported(file: com.intellij.openapi.vfs.VirtualFile) = file.extension == "demo"
        // Runs the java binary of the current JVM with main class dev.demo.server.MainKt; when the
        // class loader is not a URLClassLoader, the class path falls back to the java.class.path
        // property.
        override fun createCommandLine(project: Project): List<String> {
            // the example's class path, also when Maven runs it in its own JVM (exec:java)
            val classPath = (javaClass.classLoader as? URLClassLoader)?.urLs?.joinToString(File.pathSeparator) { File(it.toURI()).path }
            return listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", classPath ?: System.getProperty("java.class.path"), "dev.demo.server.MainKt")
        }
    }
}

/**
 * Runs block on the event dispatch thread and waits, passing the result out through a one-element
 * array. SwingUtilities.invokeAndWait throws when called on that thread, so callers must be on
 * another thread.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> edt(block: () -> T): T = arrayOfNulls<Any>(1).also { SwingUtilities.invokeAndWait { it[0] = block() } }[0] as T

/**
 * Looks up the extension point "com.intellij." + name; single() throws unless exactly one
 * implementation is registered.
 */
private inline fun <reified T : Any> extension(name: String) = ExtensionPointName<T>("com.intellij.$name").extensionList.single()

/**
 * Returns the next line of standard input; a blank line or end of input yields default, which is
 * printed so the run shows which answer was used.
 */
private fun answer(default: String): String = readlnOrNull()?.takeIf { it.isNotBlank() } ?: default.also { println("  (answer: $it)") }

/**
 * Prints depths 0 to 2 only, so at most three levels of a hierarchy appear however deep it goes.
 */
private fun HierarchyTreeStructure.print(element: Any = rootElement, depth: Int = 0) {
    println("  ".repeat(depth + 1) + element)
    if (depth < 2) getChildElements(element).forEach { print(it, depth + 1) }
}

/**
 * Unlike the hierarchy printer, recurses with no depth limit.
 */
private fun TreeElement.print(depth: Int = 0) {
    println("  ".repeat(depth + 1) + presentation.presentableText)
    children.forEach { it.print(depth + 1) }
}

fun main() {
    // The file text holds the words later steps search for: Shape, Circle, drawing and paint.
    val dir = Files.createTempDirectory("demo-example")
    val shapes = "class Shape\nclass Circle : Shape #3366cc\nbegin drawing\nfun draw calls paint\nfun paint calls log\nend drawing\nfun log\n"
    Files.writeString(dir.resolve("shapes.demo"), shapes)
    Files.writeString(dir.resolve("more.demo"), "class Square : Shape #ff8800\n")

    println("== start: the plugin's startup for $dir")
    // A null project fails here. Log messages published before the subscription below are not
    // printed.
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    project.messageBus.connect().subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
        override fun logMessage(params: MessageParams) = println("  [server log] ${params.message}")
    })
    Thread.sleep(500)
    // Lists only the indicators still running after the pause.
    ProgressManager.getInstance().runningIndicators().forEach { (title, indicator) -> println("  [progress] $title: ${indicator.text2}") }
    // single() throws unless the project has exactly one server configuration.
    val configuration = LanguageServerManager.getInstance(project).serverConfigurations().single()
    println("  server ${configuration.serverInfo?.name}, position encoding ${configuration.positionEncoding.id}")

    // refreshAndFindFileByPath makes the virtual file system see files written through java.nio.
    val file = { name: String -> LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.resolve(name).toString())!! }
    val open = { name: String, offset: Int -> edt { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(name), offset), true)!! } }
    val psi = { name: String -> PsiManager.getInstance(project).findFile(file(name))!! }
    val context = { editor: Editor, name: String ->
        SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).add(CommonDataKeys.VIRTUAL_FILE, file(name)).build()
    }
    // Asks the server directly, so the result shows the server's copy of the text. It takes the
    // right-hand (DocumentSymbol) side of each entry, and a null response becomes an empty list.
    val symbols = { name: String ->
        runBlocking { configuration.sendRequestAsync { it.textDocumentService.documentSymbol(DocumentSymbolParams(TextDocumentIdentifier(configuration.uriFromClient(file(name)).serverUri))) } }.orEmpty().map { it.right.name }
    }

    println("== document sync")
    // Opening the file in an editor is what makes DocumentSyncListener.fileOpened run for it.
    val more = open("more.demo", 0)
    println("  opened more.demo, server's symbols: ${symbols("more.demo")}")
    // Replacing an empty range at textLength appends the line inside an undoable write command.
    runBlocking { writeCommandAction(project, "Type") { more.document.replaceString(more.document.textLength, more.document.textLength, "fun area TODO\n") } }
    println("  typed a line, server's symbols: ${symbols("more.demo")}")
    edt { FileDocumentManager.getInstance().saveAllDocuments() }

    println("== diagnostics and quick fixes")
    // Pushed diagnostics are stored from a coroutine in DiagnosticsCollector, so this pause gives
    // the store time to finish before the annotator reads the cache.
    Thread.sleep(500)
    @Suppress("UNCHECKED_CAST")
    val annotator = extension<ExternalAnnotator<Any, Any>>("externalAnnotator")
    val holder = AnnotationHolderImpl()
    // Runs the three annotator phases by hand, in the order the platform uses: collectInformation,
    // doAnnotate and apply. The !! fails when collectInformation returns null.
    edt { annotator.apply(psi("more.demo"), annotator.doAnnotate(annotator.collectInformation(psi("more.demo"), more, false)!!)!!, holder) }
    holder.annotations.forEach { println("  ${it.severity} '${it.message}' at ${it.range}, fixes: ${it.fixes.map { fix -> fix.text }}") }
    // first() throws when there are no annotations.
    holder.annotations.first().fixes.forEach { fix ->
        println("  invoking '${fix.text}'")
        edt { fix.invoke(project, more, psi("more.demo")) }
    }
    // Trims the text and joins its lines with " | " so the file prints on one line.
    println("  more.demo: ${more.document.text.trim().replace("\n", " | ")}")

    println("== rename Shape, then the block 'drawing' through linked editing (names from standard input)")
    // The caret offset lands inside the word: "class " is 6 characters, so Shape starts at 6 and
    // the caret goes to 7.
    val editor = open("shapes.demo", shapes.indexOf("Shape") + 1)
    // Builds a fresh data context on each call, so the renamer sees the editor's current caret.
    val renamer = { extension<RenamerFactory>("renamerFactory").createRenamers(context(editor, "shapes.demo")).single() }
    val names = ArrayDeque(listOf("Form", "sketch"))
    // Each dialog takes the next default from names even when the user types an answer. With blank
    // input, Shape becomes Form and drawing becomes sketch.
    TestDialogManager.setTestInputDialog { message -> println("  $message"); answer(names.removeFirst()) }
    edt { renamer().performRename() }
    // The offset is computed from the current text because the first rename has already shifted
    // it.
    edt { editor.caretModel.moveToOffset(editor.document.text.indexOf("drawing") + 1) }
    edt { renamer().performRename() }
    listOf(editor, more).forEach { println("  ${it.document.text.trim().replace("\n", " | ")}") }

    println("== document colours (clicked colour from standard input, default #123456)")
    val inlays = mutableListOf<Pair<Int, InlayPresentation>>()
    val sink = object : InlayHintsSink {
        override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
            inlays += offset to presentation
        }
    }
    // The sink keeps each inline presentation with its offset, so the first one can be clicked
    // below.
    DocumentColorInlayProvider.getCollectorFor(psi("shapes.demo"), editor, NoSettings(), sink)!!.collect(psi("shapes.demo"), editor, sink)
    inlays.forEach { (offset, presentation) -> println("  $presentation at offset $offset") }
    // The colour chooser returns the decoded answer instead of opening a dialog; Color.decode
    // throws on text it cannot parse.
    ColorChooser.testAnswer = { Color.decode(answer("#123456")) }
    // A synthetic single left click on the first colour inlay.
    edt { inlays.first().second.mouseClicked(MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1), Point()) }
    println("  line after: ${editor.document.text.lines()[1]}")

    for ((point, word, types) in listOf(
        Triple("typeHierarchyProvider", "Circle", listOf(TypeHierarchyBrowserBase.SUPERTYPES_HIERARCHY_TYPE, TypeHierarchyBrowserBase.SUBTYPES_HIERARCHY_TYPE)),
        Triple("callHierarchyProvider", "paint", listOf(CallHierarchyBrowserBase.CALLER_TYPE, CallHierarchyBrowserBase.CALLEE_TYPE)),
    )) {
        // indexOf finds the first occurrence. For paint, that is the call in "fun draw calls
        // paint", not the line that declares it.
        edt { editor.caretModel.moveToOffset(editor.document.text.indexOf(word) + 1) }
        val provider = extension<HierarchyProvider>(point)
        val target = provider.getTarget(context(editor, "shapes.demo"))!!
        types.forEach { type ->
            println("== $type of $word")
            // The !! fails when a browser returns no tree structure for the type.
            provider.createHierarchyBrowser(target).createHierarchyTreeStructure(type, target)!!.print()
        }
    }

    println("== go to symbol 'a'")
    val contributor = extension<ChooseByNameContributor>("gotoSymbolContributor")
    // getNames searches with an empty query, and each matching name then runs a new search with
    // pattern "a". With n matching names, each capable server is therefore queried n + 1 times.
    val items = contributor.getNames(project, false).filter { it.contains("a") }.flatMap { contributor.getItemsByName(it, "a", project, false).toList() }
    items.forEach { println("  ${it.name} in ${it.presentation?.locationString}") }
    // first throws if no item is named area.
    edt { items.first { it.name == "area" }.navigate(true) }
    println("  navigated to more.demo, caret at offset ${more.caretModel.offset}")

    println("== structure of shapes.demo")
    val factory = extension<PsiStructureViewFactory>("lang.psiStructureViewFactory")
    (factory.getStructureViewBuilder(psi("shapes.demo")) as TreeBasedStructureViewBuilder).createStructureViewModel(editor).root.print()

    // Closing the editor runs DocumentSyncListener.fileClosed, which sends didClose and drops the
    // file's version.
    edt { FileEditorManager.getInstance(project).closeFile(file("more.demo")) }
    println("== closed more.demo, server's symbols: ${symbols("more.demo")}")
    println("== close the project")
    ProjectManager.getInstance().closeAndDispose(project)
    // Prints how many configurations the manager still reports after the project is disposed.
    println("  servers running: ${LanguageServerManager.getInstance(project).serverConfigurations().size}")
    dir.toFile().deleteRecursively()
}
