/*
 * Lets a rename be run directly with a given new name.
 */
package dev.j_a.ide.lsp.api.features.rename

interface TestableRenamer {
    fun performRename(newName: String)
}
