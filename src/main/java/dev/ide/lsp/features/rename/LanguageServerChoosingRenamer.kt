/*
 * Renames the symbol at the caret through language servers. The interactive entry first asks each
 * server that supports linked editing ranges and hands the first non-empty answer to
 * showLinkedRanges. Otherwise it moves on to the servers that support rename: for each one it
 * optionally calls prepareRename, finds the old name, asks the user for a new name and applies the
 * returned workspace edit in a write command. All server work runs inside a blocking modal
 * progress, and every switch to the UI thread is made explicitly. The companion also holds a slot
 * table that supplies the bundle keys and the assertion message.
 */
package dev.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import kotlin.coroutines.cancellation.CancellationException

/**
 * Renames the element at the caret with the help of language servers,
 * preferring linked editing ranges and falling back to the server's rename request.
 */
internal class LanguageServerChoosingRenamer(
  private val dataContext: DataContext,
) : Renamer, TestableRenamer, DumbAware {
  /**
   * The bundle key comes from the companion's slot table. The same text is also the prompt of the
   * rename input dialog.
   */
  override fun getPresentableText(): String =
    LanguageServerMessageBundle.i18n(decodeString(8895, -23617))

  /**
   * Runs the interactive flow. It returns without doing anything if the data context lacks a
   * project, an editor or a file.
   */
  override fun performRename() {
    ThreadingAssertions.assertEventDispatchThread()
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return

    val document = editor.document
    // The caret offset is read once here on the UI thread, so the later server calls use this
    // offset even if the caret moves.
    val fileOffset = editor.caretModel.offset

    // All documents are saved before any request is sent, and saved again after the edits are
    // applied.
    FileDocumentManager.getInstance().saveAllDocuments()
    // Blocks the UI thread behind a modal progress dialog while the suspending block runs. Each UI
    // step inside the block switches back to the UI thread with withContext.
    runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(8894, 15818))) {
      // A true result means a server returned linked ranges and the rename continued in
      // linked-editing mode, so the rename request is skipped.
      if (!renameWithLinkedEditingRanges(
          project,
          virtualFile,
          editor,
          document,
          fileOffset,
        )
      ) {
        // Reached only when no linked-editing server produced ranges.
        performInteractiveLanguageServerRename(
          project,
          virtualFile,
          editor,
          fileOffset,
        )
      }
    }
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  /**
   * Non-interactive variant with the new name given directly. The assertion below limits it to
   * unit test mode.
   */
  override fun performRename(newName: String) {
    ThreadingAssertions.assertEventDispatchThread()
    assert(ApplicationManager.getApplication().isUnitTestMode) { decodeString(8881, 14691) }

    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    val fileOffset = editor.caretModel.offset

    // Uses the servers that support rename both in their server capabilities and in the client
    // features.
    val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
      isRenameSupported(virtualFile, it)
    }

    if (configurations.isEmpty()) return

    FileDocumentManager.getInstance().saveAllDocuments()
    runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decodeString(8886, 24582))) {
      for (lspServerConfiguration in configurations) {
        // The position is computed per server because each configuration has its own position
        // encoding.
        val position = lspServerConfiguration.positionEncoding.offsetToPosition(document, fileOffset)
        val textDocumentIdentifier = DocumentUris.asIdentifier(lspServerConfiguration.uriFromClient(virtualFile))
        val success = performLanguageServerRename(
          lspServerConfiguration,
          textDocumentIdentifier,
          position,
          newName,
        )

        // The first server whose rename counts as a success ends the loop. A null edit counts as
        // success too, while an error notification counts as failure and the next server is tried.
        if (success) break
      }
    }
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  /**
   * Tries the rename-capable servers in order and stops at the first one that handles the request.
   * A ResponseErrorException from any server, such as a failed prepareRename, aborts the loop and
   * the remaining servers are skipped.
   */
  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    virtualFile: VirtualFile,
    editor: Editor,
    editorOffset: Int,
  ) {
    val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
      isRenameSupportedByServer(virtualFile, it)
    }
    // Stays null when the loop finishes without a handled rename. The hint is then shown without a
    // server message.
    var error: ResponseErrorException? = null
    try {
      for (lspServerConfiguration in configurations) {
        val renamed = performInteractiveLanguageServerRename(
          project,
          lspServerConfiguration,
          editor,
          editorOffset,
          virtualFile,
        )

        // Stop on first successful rename
        if (renamed) return
      }
    }
    catch (responseErrorException: ResponseErrorException) {
      // Only the message is kept. It is HTML-escaped before it goes into the hint.
      error = responseErrorException
    }

    // The hint needs the UI thread. It is reached both after a caught error and when every server
    // declined.
    withContext(Dispatchers.EDT) {
      HintManager.getInstance().showErrorHint(
        editor,
        RefactoringBundle.getCannotRefactorMessage(error?.message?.let { MarkupEscaping.escapeForHtml(it) }),
      )
    }
  }

  /**
   * Returns false when this server cannot rename at the caret, so the caller tries the next one.
   * It returns true once the dialog has been shown, whether the user confirmed or cancelled it.
   */
  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    editor: Editor,
    editorOffset: Int,
    virtualFile: VirtualFile,
  ): Boolean {
    val documentIdentifier = DocumentUris.asIdentifier(configuration.uriFromClient(virtualFile))
    // The offset is converted to a server position under a read action, because it reads the
    // document.
    val position = readAction { editorOffsetToPosition(configuration, editor, editorOffset) }

    val prepareRenameSupported = configuration.isSupported(
      virtualFile,
      ServerFeatures.TextDocument.prepareRename,
      null,
    )
    // When the server lacks prepareRename, renameLocation stays null. getRenameTargetText then
    // falls back to the client-side identifier range at the offset.
    val renameLocation = if (prepareRenameSupported) {
      configuration.sendRequestAsync {
        it.textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
      }
    } else {
      null
    }

    // No prepareRename result from a supporting server means the position can't be renamed
    if (prepareRenameSupported && renameLocation == null) return false

    // A null old name, for example an explicit "no default behavior" answer or no identifier at
    // the caret, makes this server decline.
    val oldName = readAction {
      getRenameTargetText(editor, renameLocation, configuration, editorOffset)
    } ?: return false

    withContext(Dispatchers.EDT) {
      // The old name pre-fills the dialog. A cancelled dialog yields null and leaves withContext
      // without sending a rename.
      val newName = Messages.showInputDialog(
        project,
        presentableText,
        RefactoringBundle.message("rename.title"),
        null,
        oldName,
        null,
      ) ?: return@withContext

      // The success flag is not checked here, because failures are already reported by
      // notification inside the call.
      performLanguageServerRename(configuration, documentIdentifier, position, newName)
    }
    // Returned even after a cancelled dialog or a failed rename, which stops the outer loop at
    // this server.
    return true
  }

  /**
   * Sends textDocument/rename and applies the result. It returns false only after showing an error
   * notification.
   */
  private suspend fun performLanguageServerRename(
    lspServerConfiguration: LanguageServerConfiguration<*>,
    textDocumentIdentifier: TextDocumentIdentifier,
    position: Position,
    newName: String,
  ): Boolean {
    try {
      val workspaceEdit: WorkspaceEdit = lspServerConfiguration.sendRequestAsync {
        it.textDocumentService.rename(RenameParams(textDocumentIdentifier, position, newName))
      } ?: return true

      // The edit is applied inside a write command action, so it runs under write access as one
      // command.
      writeCommandAction(lspServerConfiguration.project, RefactoringBundle.message(decodeString(8892, 8363))) {
        applyWorkspaceEdit(lspServerConfiguration, workspaceEdit)
      }

      return true
    }
    catch (cancellationException: CancellationException) {
      // Cancellation is rethrown untouched, so stopping the progress cancels the coroutine instead
      // of being reported as an error.
      throw cancellationException
    }
    catch (readOnlyModificationException: ReadOnlyModificationException) {
      // Thrown when the edit would touch a read-only document. It is reported in this server's
      // rename-error message group.
      lspServerConfiguration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decodeString(8882, 19840)),
          LanguageServerMessageBundle.i18n(decodeString(8880, -29416)),
          NotificationType.ERROR,
        ).notify(lspServerConfiguration.project)

      return false
    }
    catch (responseErrorException: ResponseErrorException) {
      val responseError = responseErrorException.responseError
      val errorMessage = responseError?.message
      // When the server sent a message, the notification shows the error code and the escaped
      // message. Otherwise a generic text is used.
      val content = if (errorMessage != null) {
        LanguageServerMessageBundle.i18n(
          decodeString(8884, -25416),
          responseError.code,
          MarkupEscaping.escapeForHtml(errorMessage),
        )
      } else
        LanguageServerMessageBundle.i18n(decodeString(8887, -7963))

      lspServerConfiguration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decodeString(8883, 30895)),
          content,
          NotificationType.ERROR,
        ).notify(lspServerConfiguration.project)

      return false
    }
  }

  /**
   * Asks each linked-editing server in turn and stops at the first one that returns at least one
   * range. A false result means no server did.
   */
  private suspend fun renameWithLinkedEditingRanges(
    project: Project,
    virtualFile: VirtualFile,
    editor: Editor,
    document: Document,
    fileOffset: Int,
  ): Boolean {
    val candidates = LanguageServerManager.getInstance(project).findServerConfigurations {
      isLinkedEditingRangeSupported(virtualFile, it)
    }

    for (lspServerConfiguration in candidates) {
      // Each server gets its own position, because position encodings can differ between servers.
      val position = readAction { documentOffsetToPosition(lspServerConfiguration, document, fileOffset) }
      val linkedEditingRangeParams = LinkedEditingRangeParams().also {
        it.textDocument = DocumentUris.asIdentifier(lspServerConfiguration.uriFromClient(virtualFile))
        it.position = position
      }

      val linkedEditingRanges: LinkedEditingRanges? = lspServerConfiguration.sendRequestAsync {
        it.textDocumentService.linkedEditingRange(linkedEditingRangeParams)
      }
      // A null answer or an empty range list moves on to the next server.
      if (linkedEditingRanges == null || linkedEditingRanges.ranges.isEmpty()) continue

      // Only the first range is turned into a text range, and it supplies the old name. The full
      // range set is passed on in the target.
      val textRange = readAction { linkedRangesToTextRange(lspServerConfiguration, document, linkedEditingRanges) }
      // The old name is read from the document's current characters at the converted range.
      val oldName = textRange.subSequence(document.charsSequence).toString()

      // The target carries the server id and the file URI, so later steps can go back to the same
      // server for this file.
      val renameTarget = LinkedEditingRangeTarget(
        oldName,
        lspServerConfiguration.uriFromClient(virtualFile),
        fileOffset,
        lspServerConfiguration.id,
        linkedEditingRanges,
      )

      // showLinkedRanges is called on the UI thread.
      withContext(Dispatchers.EDT) {
        showLinkedRanges(editor, renameTarget)
      }
      return true
    }
    return false
  }

  private companion object {
    /**
     * Seven masks applied in turn by character index modulo 7 during unpacking.
     */
    private val chunkMasks: IntArray = intArrayOf(64, 35, 81, 45, 114, 127, 27)
    /**
     * Twelve slots that unpackStrings fills with unmasked chunks. decodeString then decodes them.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(12)
    /**
     * Holds each slot's decoded text after its first use, so every slot is decoded at most once.
     */
    private val decryptCache: Array<String?> = arrayOfNulls(12)

    /**
     * Both packed strings are unpacked when the companion is initialized, before any decodeString
     * call can happen.
     */
    init {
      // The returned count is the first free slot, so the second pack continues right after the
      // first one's chunks.
      val count = unpackStrings(">n\u0006\u00e6\u009c\u00e4\u00e2^R\u008f\"\u00ffy\u00a9o\u00c4Z\u008e\u00f3m1F\u00c3\u00e4\u00a2\u00c4\u00c8I\u00e3\u00f0\u00a11\u00ed\u00b4\u00cf\u00df\u00cab\u00959\u000b\u001f\u0009\u0087?\u00e4\u00cf\u00f0\u001cS\u0001B\u00155\u00ebgV\u00b0\u00f2g\u0082\u00ff\u00d2'8\u001a\u00d7\u009cCii1\u0015&\u001fg\u001c-\u00a8\u00f9-Ng\u00c7\u00a8\u0090\u001b/5\u00a5W\u0003\u00fc\u00d8#T\u008fo\u00dd7\u00e3z\u00ad\u00b5lk\$\u00e4\u0007]\u00cb\u00f7A\u008f\u00ea\u00ff\u0019\u0097-\u00cf\u00f3\u00b9\u008f\u0080\u00e7\u00a8@[\u00e3\u00bcB\u0016\\\u0018\u00ce\u00a9f\". \u0013\u000f\u00ba", '2'.code, 47, 0)
      // The first chunk length and the mask key are passed separately for each pack.
      unpackStrings("[C\u00fdMwh\u0097\u000f\u00d4\u000d\u00b8\u00f4&\u00e0\u000f\u00d7\u00af\u00f7\u0096\u000dl\$\u00e7{!\u0090O\u00cek\u00806\u00aa\u0016\u0094\u00f6\u00b6\u001c\u00c5\u00b4M[\"8\u009b\u00cfQ\u00ac\u001b\u00ed\u00a8\u00baX6\u000c\u00f2\u00de\u0017#\\{:\u00da\u0000\u00b9\u00de\u0000S\u001d\u00b9\u00ef\u0094\\\u008a\u008f\u00e2w\u0019n%\u0005\u0086\u00f5\u00e1\u00c6\u00f7\u00df\u00b3\u009aqgq\u00a5\u00d6\u000a\u00c5\u00f0\u000d_O\u00e6[\u00c9\u0013\u0004\u001ex\u00a65c\u0019\u008d&\u00a1\u0080\u0087\u00e7\u00dd\u001ej\u00f1\u0009\u008d\u0001J\u0015>\u00ff\u000f\u00dd\u00b4\u008a\u00ee\u0084\u00c7\u001b)\u0008\u00d2\u00d8\u008c\u00abb}Y\u009e\"\u0016\u00fd\u00adw\u0097\u00bb\u00c3\u000f\u00ad\u00fb4\u00ba\u00b1=\u001d\u0009\u00b8\u009a\u00d6}o\u009f<", ')'.code, 39, count)
    }

    /**
     * decodeTable is assigned after the init block. This works because only decodeString reads it,
     * and that runs later.
     */
    private val decodeTable: IntArray = intArrayOf(49, 108, 212, 135, 158, 0, 67, 125, 107, 52, 228, 252, 3, 146, 134, 90, 119, 155, 69, 77, 6, 15, 37, 44, 126, 172, 61, 195, 243, 128, 230, 185, 81, 177, 166, 218, 96, 54, 186, 196, 25, 251, 95, 98, 197, 57, 184, 209, 93, 7, 223, 167, 227, 40, 32, 21, 144, 46, 118, 162, 23, 85, 137, 192, 139, 79, 179, 103, 181, 174, 232, 236, 28, 136, 68, 58, 163, 248, 221, 225, 92, 149, 55, 142, 245, 114, 117, 250, 240, 159, 222, 18, 178, 238, 213, 83, 1, 143, 59, 171, 164, 89, 253, 175, 122, 102, 115, 82, 190, 161, 121, 39, 249, 75, 80, 151, 202, 187, 165, 198, 43, 71, 35, 94, 30, 130, 239, 131, 160, 91, 26, 112, 219, 170, 168, 100, 17, 210, 74, 31, 217, 16, 123, 50, 63, 226, 87, 183, 105, 247, 24, 214, 42, 124, 215, 193, 188, 70, 27, 78, 13, 201, 153, 132, 11, 169, 56, 231, 180, 224, 147, 157, 88, 156, 191, 29, 2, 66, 241, 84, 242, 189, 254, 10, 20, 38, 120, 200, 173, 104, 148, 22, 8, 255, 14, 234, 140, 41, 207, 60, 127, 99, 76, 116, 72, 152, 138, 34, 5, 36, 194, 48, 51, 111, 62, 220, 211, 86, 73, 106, 204, 109, 145, 233, 65, 203, 47, 113, 246, 45, 53, 4, 182, 110, 141, 129, 229, 9, 154, 244, 199, 205, 64, 237, 12, 208, 19, 33, 206, 133, 216, 101, 97, 176, 235, 150)

    /**
     * Splits a packed string into length-prefixed chunks, unmasks each chunk
     * and stores it in [encryptedStrings] starting at [start]. Returns the next free slot.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // The slot index where this pack's first chunk is stored.
      var count = start
      var chunkLength = firstLength
      // Starts at minus one so that the increment at the loop top lands on index 0 for the first
      // chunk. Later increments skip over the length character.
      var position = -1
      do {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the key combined with the mask at its index modulo 7, so
          // the eighth character reuses the first mask.
          chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
          i++
        } while (i < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        position += chunkLength
        if (position < packed.length) {
          // The character after a chunk holds the next chunk's length as its code. For example, a
          // code of 5 reads the next five characters.
          chunkLength = packed[position].code
        }
      } while (position < packed.length)
      return count
    }

    // Decodes one of the unpacked string constants once and caches it
    private fun decodeString(index: Int, decryptionKey: Int): String {
      // Masking the XOR result to 16 bits yields the slot index. It must fall within the twelve
      // slots, or the array access fails.
      val index = index xor 0x22b4 and 0xffff
      if (decryptCache[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the slot's first character picks a value from decodeTable, and that
        // value offsets both keys.
        val init = decodeTable[(chars[0].code and 0xff)]
        var key1 = decryptionKey shr 0 and 0xff
        // key1 is the key's low byte minus init, modulo 256. For example, a key byte of 0x34 with
        // init 0x40 gives 0xF4.
        key1 = ((key1 - init) and 0xff).let { if (it < 0) it + 256 else it }
        // key2 comes from bits 8 to 15 of the key. For example, a key of 0x1234 gives 0x12, and
        // with init 0x40 that becomes 0xD2.
        var key2 = decryptionKey and 0xffff ushr 8
        key2 = ((key2 - init) and 0xff).let { if (it < 0) it + 256 else it }
        for (i in chars.indices) {
          val c = chars[i]
          // Even-indexed characters use key1 and odd-indexed ones use key2, so the two keys
          // advance independently.
          when (i % 2) {
            0 -> {
              chars[i] = (c.code xor key1).toChar()
              // Shifting left by 5, OR-ing with a right shift by 3 and masking to 8 bits rotates
              // the byte left by 5 (0x81 becomes 0x30). The decoded character is then mixed in, so
              // each key depends on all earlier output.
              key1 = (key1 shl 5 or (key1 ushr 3)) xor chars[i].code
              key1 = key1 and 0xff
            }

            1 -> {
              chars[i] = (c.code xor key2).toChar()
              key2 = (key2 shl 5 or (key2 ushr 3)) xor chars[i].code
              key2 = key2 and 0xff
            }
          }
        }
        decryptCache[index] = String(chars).intern()
      }
      return decryptCache[index]!!
    }

    /**
     * True only when both the server capability and the client feature for rename are present for
     * this file.
     */
    internal fun isRenameSupported(
      virtualFile: VirtualFile,
      lspServerConfiguration: LanguageServerConfiguration<*>,
    ): Boolean {
      return lspServerConfiguration.isSupported(
        virtualFile,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )
    }

    /**
     * Checks the same server and client rename features as isRenameSupported.
     */
    internal fun isRenameSupportedByServer(
      virtualFile: VirtualFile,
      lspServerConfiguration: LanguageServerConfiguration<*>,
    ): Boolean {
      return lspServerConfiguration.isSupported(
        virtualFile,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )
    }

    /**
     * Requires the server's linked-editing capability and the client's linked-editing feature for
     * this file.
     */
    internal fun isLinkedEditingRangeSupported(
      virtualFile: VirtualFile,
      lspServerConfiguration: LanguageServerConfiguration<*>,
    ): Boolean {
      return lspServerConfiguration.isSupported(
        virtualFile,
        ServerFeatures.TextDocument.linkedEditingRange,
        ClientFeatures.TextDocument.linkedEditingRanges,
      )
    }

    private fun editorOffsetToPosition(
      lspServerConfiguration: LanguageServerConfiguration<*>,
      editor: Editor,
      offset: Int,
    ): Position {
      // Converts using the editor's document, so callers must hold a read action.
      return lspServerConfiguration.positionEncoding.offsetToPosition(editor.document, offset)
    }

    private fun documentOffsetToPosition(
      lspServerConfiguration: LanguageServerConfiguration<*>,
      document: Document,
      offset: Int,
    ): Position {
      return lspServerConfiguration.positionEncoding.offsetToPosition(document, offset)
    }

    private fun linkedRangesToTextRange(
      lspServerConfiguration: LanguageServerConfiguration<*>,
      document: Document,
      linkedRanges: LinkedEditingRanges,
    ): TextRange {
      // Uses only the first linked range. Callers must ensure the list is non-empty, which
      // renameWithLinkedEditingRanges checks before calling.
      return lspServerConfiguration.positionEncoding.rangeToTextRange(document, linkedRanges.ranges.first())
    }

    private fun getRenameTargetText(
      editor: Editor,
      renameLocation: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
      lspServerConfiguration: LanguageServerConfiguration<*>,
      fileOffset: Int,
    ): String? {
      // Chooses the old-name range from the prepareRename answer. No answer and a "default
      // behavior" answer both fall back to the client's identifier range at the offset.
      val textRange = when {
        renameLocation == null ->
          lspServerConfiguration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
            editor.document,
            fileOffset,
            null,
          )

        renameLocation.isFirst ->
          lspServerConfiguration.positionEncoding.rangeToTextRange(
            editor.document,
            renameLocation.first,
          )

        // For a range-with-placeholder answer, only the range is used and the placeholder text is
        // ignored.
        renameLocation.isSecond ->
          lspServerConfiguration.positionEncoding.rangeToTextRange(
            editor.document,
            renameLocation.second.range,
          )

        renameLocation.isThird ->
          if (renameLocation.third.isDefaultBehavior) {
            lspServerConfiguration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(
              editor.document,
              fileOffset,
              null,
            )
          } else {
            // A server that answers without default behavior makes this return null, so the caller
            // declines this server.
            null
          }

        else -> null
      }

      // The old name is the document text under the chosen range, or null when no range was found.
      return textRange?.subSequence(editor.document.charsSequence)?.toString()
    }

    private fun applyWorkspaceEdit(
      lspServerConfiguration: LanguageServerConfiguration<*>,
      workspaceEdit: WorkspaceEdit,
    ) {
      // Delegates to WorkspaceEditApplier. It is called only from inside the write command in
      // performLanguageServerRename.
      WorkspaceEditApplier.applyWorkspaceEdit(lspServerConfiguration, workspaceEdit)
    }
  }
}
