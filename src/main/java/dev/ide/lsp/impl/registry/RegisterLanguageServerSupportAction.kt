/*
 * Wraps a language server support in a suspend call that registers it with the shared registry for
 * the owner's project.
 */
package dev.ide.lsp.impl.registry

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry

internal class RegisterLanguageServerSupportAction(
  private val owner: ProjectActions,
  private val support: LanguageServerSupport,
) {
  suspend operator fun invoke() {
    // The project is read from the owner at each invocation, not when the action is built.
    LanguageServerSupportRegistry.getInstance().registerAndPrepareIfNeeded(
      owner.project(),
      support,
      true,
    )
  }
}
