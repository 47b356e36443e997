/*
 * Provides document color inlay hints with no settings. For each file it checks the project's
 * language server configurations and creates a DocumentColorInlayCollector for the editor only
 * when some configuration supports document colors for that file on both the server and the client
 * side.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.UniquePluginId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.ChangeListener

public object DocumentColorInlayProvider : InlayHintsProvider<NoSettings> {
  override val key: SettingsKey<NoSettings> = SettingsKey(UniquePluginId.create(""))

  override val name: String = LanguageServerMessageBundle.i18n("documentColor.inlayProvider.name")

  override fun createSettings(): NoSettings = NoSettings()

  /**
   * There are no options, so the configurable shows an empty panel and never notifies the
   * listener.
   */
  override fun createConfigurable(settings: NoSettings): ImmediateConfigurable = object : ImmediateConfigurable {
    override fun createComponent(listener: ChangeListener): JComponent = JPanel()
  }

  override fun getCollectorFor(file: PsiFile, editor: Editor, settings: NoSettings, sink: InlayHintsSink): InlayHintsCollector? {
    // Without a virtual file the file cannot be matched against server configurations, so no
    // collector is made.
    val vFile = file.virtualFile ?: return null
    val lsManager = LanguageServerManager.getInstance(file.project)
    val hasAnyServer = lsManager.serverConfigurations().any {
      it.isSupported(vFile, ServerFeatures.TextDocument.documentColor, ClientFeatures.TextDocument.documentColor)
    }

    // Returning null means this file gets no color hints.
    return if (hasAnyServer) DocumentColorInlayCollector(editor) else null
  }

  override val previewText: String? = null
}
