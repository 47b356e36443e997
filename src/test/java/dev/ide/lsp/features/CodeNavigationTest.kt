/*
 * Drives the hierarchy, go-to-symbol and structure view extensions against a demo language
 * project, and checks the trees, names and caret positions they produce. Each test opens a demo
 * file, takes the single extension registered for a point, and asserts on its output.
 */
package dev.ide.lsp.features

import com.intellij.ide.hierarchy.*
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.pom.Navigatable
import dev.ide.lsp.testFramework.DemoProject
import dev.ide.lsp.testFramework.onEdt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodeNavigationTest {
    /**
     * Declares the class chain Shape, Circle, Dot, then a shapes block in which draw calls paint
     * and paint calls log, and finally a top-level log.
     */
    private val text = "class Shape\nclass Circle : Shape\nclass Dot : Circle\nbegin shapes\nfun draw calls paint\nfun paint calls log\nend shapes\nfun log\n"

    /** The tree two levels below the root, as the IDE's tree expands it. */
    private fun HierarchyTreeStructure.lines(element: Any = rootElement, depth: Int = 0): List<String> =
        listOf("  ".repeat(depth) + element) + if (depth == 2) emptyList() else getChildElements(element).flatMap { lines(it, depth + 1) }

    private fun DemoProject.hierarchy(point: String, word: String, type: String): List<String>? {
        // The caret goes one character into word, so it sits inside the name rather than at its
        // start.
        val editor = openEditor("a.demo", text.indexOf(word) + 1)
        val provider = ExtensionPointName<HierarchyProvider>(point).extensionList.single()
        // Null when no server prepares an item at the caret.
        val target = provider.getTarget(dataContext(editor, "a.demo")) ?: return null
        return provider.createHierarchyBrowser(target).createHierarchyTreeStructure(type, target)!!.lines()
    }

    @Test
    fun typeHierarchy() = DemoProject(mapOf("a.demo" to text)).use { demo ->
        val point = "com.intellij.typeHierarchyProvider"
        // Supertypes from Dot run Dot, Circle, Shape; subtypes from Shape run the same chain in
        // reverse.
        assertEquals(listOf("Dot", "  Circle", "    Shape"), demo.hierarchy(point, "Dot", TypeHierarchyBrowserBase.SUPERTYPES_HIERARCHY_TYPE))
        assertEquals(listOf("Shape", "  Circle", "    Dot"), demo.hierarchy(point, "Shape", TypeHierarchyBrowserBase.SUBTYPES_HIERARCHY_TYPE))
        // The caret in begin names no type, so no target is prepared.
        assertNull(demo.hierarchy(point, "begin", TypeHierarchyBrowserBase.SUBTYPES_HIERARCHY_TYPE))
    }

    @Test
    fun callHierarchy() = DemoProject(mapOf("a.demo" to text)).use { demo ->
        val point = "com.intellij.callHierarchyProvider"
        // Callers walk up from log through paint to draw; callees walk down the same chain.
        assertEquals(listOf("log", "  paint", "    draw"), demo.hierarchy(point, "log", CallHierarchyBrowserBase.CALLER_TYPE))
        assertEquals(listOf("draw", "  paint", "    log"), demo.hierarchy(point, "draw", CallHierarchyBrowserBase.CALLEE_TYPE))
    }

    @Test
    fun goToSymbolFindsPartialResultsAndNavigatesToTheResolvedRange() =
        DemoProject(mapOf("a.demo" to text, "b.demo" to "class Shadow\n")).use { demo ->
            demo.openEditor("a.demo")
            val other = demo.openEditor("b.demo")
            val contributor = ExtensionPointName<ChooseByNameContributor>("com.intellij.gotoSymbolContributor").extensionList.single()
            // A case-insensitive match on sha finds names in both open files; sorting puts Shadow
            // before Shape ('d' before 'p') and Shape before shapes (capitals first).
            val names = contributor.getNames(demo.project, false).filter { it.contains("sha", ignoreCase = true) }.sorted()
            assertEquals(listOf("Shadow", "Shape", "shapes"), names)

            val item = contributor.getItemsByName("Shadow", "sha", demo.project, false).single()
            assertEquals("b.demo", item.presentation!!.locationString)
            onEdt { item.navigate(true) }
            // "class " is 6 characters, so offset 6 is the start of the name Shadow in b.demo.
            assertEquals(6, other.caretModel.offset)
        }

    @Test
    fun structureViewShowsNestedSymbols() = DemoProject(mapOf("a.demo" to text)).use { demo ->
        val editor = demo.openEditor("a.demo")
        val factory = ExtensionPointName<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory").extensionList.single()
        // Creating the model blocks until the document symbols are loaded.
        val model = (factory.getStructureViewBuilder(demo.psiFile("a.demo")) as TreeBasedStructureViewBuilder).createStructureViewModel(editor)
        fun TreeElement.lines(depth: Int = 0): List<String> =
            listOf("  ".repeat(depth) + presentation.presentableText) + children.flatMap { it.lines(depth + 1) }
        assertEquals(
            listOf("a.demo", "  Shape", "  Circle", "  Dot", "  shapes", "    draw", "    paint", "  log"),
            model.root.lines(),
        )
        // children[3] is shapes and its children[1] is paint; the expected offset is paint's own
        // line, not the earlier "calls paint" mention.
        onEdt { (model.root.children[3].children[1] as Navigatable).navigate(true) }
        assertEquals(text.indexOf("paint calls"), editor.caretModel.offset)
    }
}
