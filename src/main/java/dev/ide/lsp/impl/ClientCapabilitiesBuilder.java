package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Builds the client capabilities announced to language servers.
 */
public final class ClientCapabilitiesBuilder {
    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;

    // Unpacks the encoded string table once when the class is loaded.
    static {
        String[] strings = new String[60];
        int count = 0;
        String data = "\"\u007f8y@\u00c0\u000b\u0094\u00b6\u0083\u009e\u00fdQ\u00065\u00f16\u0015\u0091O\u0002p\u00fa\u0016Y\u0007\u00bc\u00ae*\u0084\u00f2>\u0085\u00ddS[F$\u00e1\u00bag\u00f9F;\u00a8 \u0003m\u009bI\u0007a\u0082\u00b1\u0001\u0096\u0086\u00f9\u0002#\u0084\u0011[\u00b0\u00a4n\u0007`\u00fe\u008f\u00f4D\u00c9?\u0017)\u0083\u00f8c\u0001\u00c8\u0008L\u00bd@\u00b1\"W\u00bd0\u0002(\u00aa\u0006\u009b3\u00d7x\u001b-\u0010\u001di\u0006;\u000cVwJ\u0000\u00ef-E\u00a8\u00a5B\u00cf\rg\u0006{\u008e\u00d2\u0080\u00ed\u00b7}\u00db\u0014e\u008f\u000egv\u0091\u0093L^\u008a\u00e9\u00bf\u0013\u00c35Z\u00f6\u0002h\u00af\u0007\u00ae\u00b3\u00bf&\u0004D\u009c\u0008\u0018\u0012\u00a6T\u0018\u00bb\u00f5\u00f7\u0002n\u00b5\u0002\nH\u0002\u00b3\u0007\u0006\u001fb\u00a1%\u00a8\u0016\u000fV\u00b0o\u0000!1\u00d2\u00a6\u00b4~\u00ad\u00e2wE\u00c7\u0002x\u00f0\u00045\u009b\u00f9Q\u0006\u0006t\u00e09_)\u0003.Q\u00be";
        int dataLength = "\"\u007f8y@\u00c0\u000b\u0094\u00b6\u0083\u009e\u00fdQ\u00065\u00f16\u0015\u0091O\u0002p\u00fa\u0016Y\u0007\u00bc\u00ae*\u0084\u00f2>\u0085\u00ddS[F$\u00e1\u00bag\u00f9F;\u00a8 \u0003m\u009bI\u0007a\u0082\u00b1\u0001\u0096\u0086\u00f9\u0002#\u0084\u0011[\u00b0\u00a4n\u0007`\u00fe\u008f\u00f4D\u00c9?\u0017)\u0083\u00f8c\u0001\u00c8\u0008L\u00bd@\u00b1\"W\u00bd0\u0002(\u00aa\u0006\u009b3\u00d7x\u001b-\u0010\u001di\u0006;\u000cVwJ\u0000\u00ef-E\u00a8\u00a5B\u00cf\rg\u0006{\u008e\u00d2\u0080\u00ed\u00b7}\u00db\u0014e\u008f\u000egv\u0091\u0093L^\u008a\u00e9\u00bf\u0013\u00c35Z\u00f6\u0002h\u00af\u0007\u00ae\u00b3\u00bf&\u0004D\u009c\u0008\u0018\u0012\u00a6T\u0018\u00bb\u00f5\u00f7\u0002n\u00b5\u0002\nH\u0002\u00b3\u0007\u0006\u001fb\u00a1%\u00a8\u0016\u000fV\u00b0o\u0000!1\u00d2\u00a6\u00b4~\u00ad\u00e2wE\u00c7\u0002x\u00f0\u00045\u009b\u00f9Q\u0006\u0006t\u00e09_)\u0003.Q\u00be".length();
        int chunkLength = 13;
        int offset = -1;
        int key = 73;
        boolean secondBlock = false;
        while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0 : mask = 44;
                        break;
                    case 1 : mask = 100;
                        break;
                    case 2 : mask = 26;
                        break;
                    case 3 : mask = 82;
                        break;
                    case 4 : mask = 38;
                        break;
                    case 5 : mask = 34;
                        break;
                    default : mask = 50;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "\u0000\u00bf\\\u0012\u00e8\u009d\u00f4i\u0002\u0012\u00f7\u00075\u00dd\u009eY)&\u000f\r\u00a0\u00b0\u009bs\u00c7r\u001f10\u00c5\u00ea\u00e0\u008f\u0006C\u0000\u00e0\u00e1\u007fk\u0009Ap;\u00cb\u00b2\u00b2\u00f5/\u00b2\u0005;I\u00d6\u00b3\u00be\u0009\u008fM]xKoz<8\u0004\u00b7\u00d3\u0091\u00d0\nD\u0008$&\u00c55\u0096;/[\u0001\u001a\u0010PN1B\u00bf\u000e\u00fa\u00a5H\u0005u\u00c3\u00a9\u00f2\u0093[\u000e#'\u00eb\u0081\u00c9,\u00d1\u00fa\u0009\u00b0\u0017\u00c4\u008c\u00d7\n\u00d2\u00e6\u0017\u0013\u00fd\u00e7\u00a97+\r\r\u0002\u0002\u00c7\u00fal\u001aF\u0005\u00bb\"\u001e'\u0012\u00013\u0006k\u00ff\u00dce\u00f6\u00e9\u0005x/\u009b\u0089\u00ce\u0009\u0006`\u00d3\u00c9\u00af\u00f2V'\u00c6\u00025\u00fa\u0005\u0019%.,\u00d1\u000646\u00e0\u00d6W\u0009\u0005\u00e5\u00ae\u0092\u00c4R\u0003R\u00f7e\u0002S<\u0010F\u00ae\u009e0\u00ec\u00c4\u0098\u00eb\u000e?\u0002Z\u0000\u00de\u00b3K\u0002\u00fc\u00c5\u0008\u00be3i\r\u00833\u008aq\u0001+\u0009\u00d3\u00bd\u00f4GZ\u008d\u00aa\u00d6\u00d3\u0006\u00ae\u001a\u00b1\u00fex}\u0008\u0080D\u00ae\u00e3{\u00ee\u0095\u00ca\u0006(A[\u00cdSj";
            dataLength = "\u0000\u00bf\\\u0012\u00e8\u009d\u00f4i\u0002\u0012\u00f7\u00075\u00dd\u009eY)&\u000f\r\u00a0\u00b0\u009bs\u00c7r\u001f10\u00c5\u00ea\u00e0\u008f\u0006C\u0000\u00e0\u00e1\u007fk\u0009Ap;\u00cb\u00b2\u00b2\u00f5/\u00b2\u0005;I\u00d6\u00b3\u00be\u0009\u008fM]xKoz<8\u0004\u00b7\u00d3\u0091\u00d0\nD\u0008$&\u00c55\u0096;/[\u0001\u001a\u0010PN1B\u00bf\u000e\u00fa\u00a5H\u0005u\u00c3\u00a9\u00f2\u0093[\u000e#'\u00eb\u0081\u00c9,\u00d1\u00fa\u0009\u00b0\u0017\u00c4\u008c\u00d7\n\u00d2\u00e6\u0017\u0013\u00fd\u00e7\u00a97+\r\r\u0002\u0002\u00c7\u00fal\u001aF\u0005\u00bb\"\u001e'\u0012\u00013\u0006k\u00ff\u00dce\u00f6\u00e9\u0005x/\u009b\u0089\u00ce\u0009\u0006`\u00d3\u00c9\u00af\u00f2V'\u00c6\u00025\u00fa\u0005\u0019%.,\u00d1\u000646\u00e0\u00d6W\u0009\u0005\u00e5\u00ae\u0092\u00c4R\u0003R\u00f7e\u0002S<\u0010F\u00ae\u009e0\u00ec\u00c4\u0098\u00eb\u000e?\u0002Z\u0000\u00de\u00b3K\u0002\u00fc\u00c5\u0008\u00be3i\r\u00833\u008aq\u0001+\u0009\u00d3\u00bd\u00f4GZ\u008d\u00aa\u00d6\u00d3\u0006\u00ae\u001a\u00b1\u00fex}\u0008\u0080D\u00ae\u00e3{\u00ee\u0095\u00ca\u0006(A[\u00cdSj".length();
            chunkLength = 8;
            offset = -1;
            key = 53;
            secondBlock = true;
        }
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[60];
    }

    public static ClientCapabilities createClientCapabilities() {
        WorkspaceClientCapabilities workspace = createWorkspaceCapabilities();

        TextDocumentClientCapabilities textDocument = createTextDocumentCapabilities();

        WindowClientCapabilities window = createWindowCapabilities();

        ClientCapabilities caps = new ClientCapabilities(workspace, textDocument, window, null);

        GeneralClientCapabilities general = new GeneralClientCapabilities();
        general.setPositionEncodings(CollectionsKt.listOf(
                decryptString(23362, -8436),
                decryptString(23368, 16684),
                decryptString(23420, 25142)
        ));
        general.setRegularExpressions(new RegularExpressionsCapabilities(
                decryptString(23373, -12082),
                decryptString(23408, 3112)
        ));
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        MarkdownCapabilities markdown = new MarkdownCapabilities(
                decryptString(23406, 3698),
                decryptString(23366, 18719)
        );
        markdown.setAllowedTags(CollectionsKt.listOf(
                decryptString(23418, -2394),
                decryptString(23367, -863),
                decryptString(23365, -27767),
                decryptString(23407, 8844),
                decryptString(23405, -15240),
                decryptString(23390, -16939),
                decryptString(23400, -14269),
                decryptString(23398, 10911),
                decryptString(23422, 8407),
                decryptString(23387, 11909),
                decryptString(23393, 32020),
                decryptString(23413, 2005),
                decryptString(23421, 19952),
                decryptString(23370, 18472),
                decryptString(23419, 8149),
                "",
                decryptString(23395, -15561),
                decryptString(23363, -15254),
                decryptString(23388, 15566),
                decryptString(23386, 20350),
                "",
                decryptString(23411, 31890),
                decryptString(23403, 9462),
                decryptString(23361, -10331),
                decryptString(23372, 9320)
        ));
        general.setMarkdown(markdown);
        caps.setGeneral(general);

        return caps;
    }

    private static WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities ws = new WorkspaceClientCapabilities();

        ws.setApplyEdit(true);

        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        ws.setCodeLens(codeLens);

        ws.setConfiguration(true);

        DidChangeConfigurationCapabilities didChangeConfig = new DidChangeConfigurationCapabilities();
        didChangeConfig.setDynamicRegistration(true);
        ws.setDidChangeConfiguration(didChangeConfig);

        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        ws.setDiagnostics(diagnostics);

        DidChangeWatchedFilesCapabilities didChangeWatched = new DidChangeWatchedFilesCapabilities();
        didChangeWatched.setDynamicRegistration(true);
        didChangeWatched.setRelativePatternSupport(true);
        ws.setDidChangeWatchedFiles(didChangeWatched);

        ExecuteCommandCapabilities execCommand = new ExecuteCommandCapabilities();
        execCommand.setDynamicRegistration(true);
        ws.setExecuteCommand(execCommand);

        FileOperationsWorkspaceCapabilities fileOps = new FileOperationsWorkspaceCapabilities();
        fileOps.setDynamicRegistration(true);
        fileOps.setWillCreate(true);
        fileOps.setWillDelete(true);
        fileOps.setWillRename(true);
        fileOps.setDidCreate(true);
        fileOps.setDidDelete(true);
        fileOps.setDidRename(true);
        ws.setFileOperations(fileOps);

        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        ws.setInlayHint(inlayHint);

        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueLists.symbolKinds));
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decryptString(23399,
                -3026))));
        symbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValueLists.symbolTags));
        ws.setSymbol(symbol);

        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(
                decryptString(23385, -17934),
                decryptString(23378, 1491),
                decryptString(23414, -1532)
        ));
        workspaceEdit.setFailureHandling(decryptString(23384, -17734));
        workspaceEdit.setChangeAnnotationSupport(null);
        ws.setWorkspaceEdit(workspaceEdit);

        ws.setWorkspaceFolders(true);

        return ws;
    }

    private static TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities td = new TextDocumentClientCapabilities();

        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decryptString(23409, -3499))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities literalSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities kindCaps = new CodeActionKindCapabilities();
        kindCaps.setValueSet(CollectionsKt.listOf(
                "",
                decryptString(23392, 3970),
                decryptString(23416, 11489),
                decryptString(23397, -24),
                decryptString(23423, -6609),
                decryptString(23389, 21735),
                decryptString(23376, 11725),
                decryptString(23402, 20313),
                decryptString(23396, 1073)
        ));
        literalSupport.setCodeActionKind(kindCaps);
        codeAction.setCodeActionLiteralSupport(literalSupport);
        td.setCodeAction(codeAction);

        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        td.setCodeLens(codeLens);

        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);

        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(
                decryptString(23371, -19666), decryptString(23375, 18422))));
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValueLists.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(CollectionsKt.listOf(
                decryptString(23379, -7582), decryptString(23364, -14375)));
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decryptString(23360,
                -6101))));
        completionItem.setSnippetSupport(true);
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(
                CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        td.setCompletion(completion);

        ColorProviderCapabilities color = new ColorProviderCapabilities();
        color.setDynamicRegistration(true);
        td.setColorProvider(color);

        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        definition.setLinkSupport(true);
        td.setDefinition(definition);

        DeclarationCapabilities declaration = new DeclarationCapabilities();
        declaration.setDynamicRegistration(true);
        declaration.setLinkSupport(true);
        td.setDeclaration(declaration);

        DocumentHighlightCapabilities docHighlight = new DocumentHighlightCapabilities();
        docHighlight.setDynamicRegistration(true);
        td.setDocumentHighlight(docHighlight);

        DocumentLinkCapabilities docLink = new DocumentLinkCapabilities();
        docLink.setDynamicRegistration(true);
        docLink.setTooltipSupport(true);
        td.setDocumentLink(docLink);

        DocumentSymbolCapabilities docSymbol = new DocumentSymbolCapabilities();
        docSymbol.setDynamicRegistration(true);
        docSymbol.setHierarchicalDocumentSymbolSupport(true);
        docSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueLists.symbolKinds));
        docSymbol.setLabelSupport(true);
        docSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValueLists.symbolTags));
        td.setDocumentSymbol(docSymbol);

        FoldingRangeCapabilities folding = new FoldingRangeCapabilities();
        folding.setDynamicRegistration(true);
        folding.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingKind = new FoldingRangeKindSupportCapabilities();
        foldingKind.setValueSet(CollectionsKt.listOf(
                decryptString(23404, 20470),
                decryptString(23412, 16034),
                decryptString(23394, 22633)
        ));
        folding.setFoldingRangeKind(foldingKind);
        FoldingRangeSupportCapabilities foldingRange = new FoldingRangeSupportCapabilities();
        foldingRange.setCollapsedText(true);
        folding.setFoldingRange(foldingRange);
        td.setFoldingRange(folding);

        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        td.setFormatting(formatting);

        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        td.setImplementation(implementation);

        LinkedEditingRangeCapabilities linkedEditing = new LinkedEditingRangeCapabilities();
        linkedEditing.setDynamicRegistration(true);
        td.setLinkedEditingRange(linkedEditing);

        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        td.setRangeFormatting(rangeFormatting);

        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(true);
        td.setOnTypeFormatting(onTypeFormatting);

        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        hover.setContentFormat(CollectionsKt.listOf(decryptString(23391, -30641), decryptString(23369, -14687)));
        td.setHover(hover);

        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(
                decryptString(23417, -4677),
                decryptString(23377, 12646),
                decryptString(23401, -16457),
                decryptString(23374, -8675),
                decryptString(23415, -26901)
        )));
        td.setInlayHint(inlayHint);

        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        td.setSelectionRange(selectionRange);

        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        td.setReferences(references);

        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities sigInfo = new SignatureInformationCapabilities();
        sigInfo.setActiveParameterSupport(true);
        sigInfo.setDocumentationFormat(CollectionsKt.listOf(decryptString(23391, -30641), decryptString(23369, -14687)));
        signatureHelp.setSignatureInformation(sigInfo);
        td.setSignatureHelp(signatureHelp);

        SynchronizationCapabilities sync = new SynchronizationCapabilities();
        sync.setDynamicRegistration(true);
        sync.setWillSave(true);
        sync.setDidSave(true);
        td.setSynchronization(sync);

        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        td.setTypeDefinition(typeDefinition);

        DiagnosticCapabilitiesBuilder diagnostic = new DiagnosticCapabilitiesBuilder();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        diagnostic.setRelatedInformation(true);
        diagnostic.setCodeDescriptionSupport(true);
        diagnostic.setDataSupport(true);
        diagnostic.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValueLists.diagnosticTags)));
        td.setDiagnostic(diagnostic);

        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        DiagnosticsTagSupport diagTagSupport = new DiagnosticsTagSupport(CapabilityValueLists.diagnosticTags);
        publishDiagnostics.setTagSupport(Either.forRight(diagTagSupport));
        publishDiagnostics.setVersionSupport(true);
        td.setPublishDiagnostics(publishDiagnostics);

        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        td.setTypeHierarchy(typeHierarchy);

        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        td.setCallHierarchy(callHierarchy);

        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        td.setRename(rename);

        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        td.setLinkedEditingRange(linkedEditingRange);

        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decryptString(23410, 27724)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        td.setSemanticTokens(semanticTokens);

        return td;
    }

    private static WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities window = new WindowClientCapabilities();

        window.setWorkDoneProgress(true);

        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);

        WindowShowMessageRequestCapabilities showMessageRequest = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities actionItem = new WindowShowMessageRequestActionItemCapabilities();
        actionItem.setAdditionalPropertiesSupport(true);
        showMessageRequest.setMessageActionItem(actionItem);
        window.setShowMessage(showMessageRequest);

        return window;
    }

    // Decodes the string in the slot selected by id, using seed as key, and caches the result.
    private static String decryptString(int id, int seed) {
        int index = (id ^ 0x5b69) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int keyOffset;
            switch (chars[0] & 0xff) {
                case 0 : keyOffset = 239;
                    break;
                case 1 : keyOffset = 207;
                    break;
                case 2 : keyOffset = 192;
                    break;
                case 3 : keyOffset = 7;
                    break;
                case 4 : keyOffset = 143;
                    break;
                case 5 : keyOffset = 45;
                    break;
                case 6 : keyOffset = 33;
                    break;
                case 7 : keyOffset = 194;
                    break;
                case 8 : keyOffset = 0;
                    break;
                case 9 : keyOffset = 138;
                    break;
                case 10 : keyOffset = 96;
                    break;
                case 11 : keyOffset = 114;
                    break;
                case 12 : keyOffset = 237;
                    break;
                case 13 : keyOffset = 58;
                    break;
                case 14 : keyOffset = 219;
                    break;
                case 15 : keyOffset = 203;
                    break;
                case 16 : keyOffset = 101;
                    break;
                case 17 : keyOffset = 163;
                    break;
                case 18 : keyOffset = 190;
                    break;
                case 19 : keyOffset = 165;
                    break;
                case 20 : keyOffset = 142;
                    break;
                case 21 : keyOffset = 127;
                    break;
                case 22 : keyOffset = 103;
                    break;
                case 23 : keyOffset = 179;
                    break;
                case 24 : keyOffset = 85;
                    break;
                case 25 : keyOffset = 225;
                    break;
                case 26 : keyOffset = 170;
                    break;
                case 27 : keyOffset = 172;
                    break;
                case 28 : keyOffset = 88;
                    break;
                case 29 : keyOffset = 111;
                    break;
                case 30 : keyOffset = 64;
                    break;
                case 31 : keyOffset = 106;
                    break;
                case 32 : keyOffset = 1;
                    break;
                case 33 : keyOffset = 67;
                    break;
                case 34 : keyOffset = 213;
                    break;
                case 35 : keyOffset = 25;
                    break;
                case 36 : keyOffset = 112;
                    break;
                case 37 : keyOffset = 224;
                    break;
                case 38 : keyOffset = 220;
                    break;
                case 39 : keyOffset = 145;
                    break;
                case 40 : keyOffset = 134;
                    break;
                case 41 : keyOffset = 42;
                    break;
                case 42 : keyOffset = 31;
                    break;
                case 43 : keyOffset = 75;
                    break;
                case 44 : keyOffset = 93;
                    break;
                case 45 : keyOffset = 164;
                    break;
                case 46 : keyOffset = 24;
                    break;
                case 47 : keyOffset = 115;
                    break;
                case 48 : keyOffset = 76;
                    break;
                case 49 : keyOffset = 144;
                    break;
                case 50 : keyOffset = 147;
                    break;
                case 51 : keyOffset = 238;
                    break;
                case 52 : keyOffset = 71;
                    break;
                case 53 : keyOffset = 13;
                    break;
                case 54 : keyOffset = 166;
                    break;
                case 55 : keyOffset = 23;
                    break;
                case 56 : keyOffset = 178;
                    break;
                case 57 : keyOffset = 54;
                    break;
                case 58 : keyOffset = 199;
                    break;
                case 59 : keyOffset = 126;
                    break;
                case 60 : keyOffset = 10;
                    break;
                case 61 : keyOffset = 139;
                    break;
                case 62 : keyOffset = 27;
                    break;
                case 63 : keyOffset = 108;
                    break;
                case 64 : keyOffset = 251;
                    break;
                case 65 : keyOffset = 137;
                    break;
                case 66 : keyOffset = 135;
                    break;
                case 67 : keyOffset = 158;
                    break;
                case 68 : keyOffset = 43;
                    break;
                case 69 : keyOffset = 102;
                    break;
                case 70 : keyOffset = 98;
                    break;
                case 71 : keyOffset = 140;
                    break;
                case 72 : keyOffset = 97;
                    break;
                case 73 : keyOffset = 214;
                    break;
                case 74 : keyOffset = 79;
                    break;
                case 75 : keyOffset = 99;
                    break;
                case 76 : keyOffset = 20;
                    break;
                case 77 : keyOffset = 18;
                    break;
                case 78 : keyOffset = 87;
                    break;
                case 79 : keyOffset = 153;
                    break;
                case 80 : keyOffset = 32;
                    break;
                case 81 : keyOffset = 118;
                    break;
                case 82 : keyOffset = 218;
                    break;
                case 83 : keyOffset = 94;
                    break;
                case 84 : keyOffset = 175;
                    break;
                case 85 : keyOffset = 229;
                    break;
                case 86 : keyOffset = 109;
                    break;
                case 87 : keyOffset = 55;
                    break;
                case 88 : keyOffset = 121;
                    break;
                case 89 : keyOffset = 248;
                    break;
                case 90 : keyOffset = 198;
                    break;
                case 91 : keyOffset = 92;
                    break;
                case 92 : keyOffset = 205;
                    break;
                case 93 : keyOffset = 182;
                    break;
                case 94 : keyOffset = 40;
                    break;
                case 95 : keyOffset = 186;
                    break;
                case 96 : keyOffset = 242;
                    break;
                case 97 : keyOffset = 116;
                    break;
                case 98 : keyOffset = 52;
                    break;
                case 99 : keyOffset = 2;
                    break;
                case 100 : keyOffset = 249;
                    break;
                case 101 : keyOffset = 130;
                    break;
                case 102 : keyOffset = 117;
                    break;
                case 103 : keyOffset = 231;
                    break;
                case 104 : keyOffset = 35;
                    break;
                case 105 : keyOffset = 233;
                    break;
                case 106 : keyOffset = 171;
                    break;
                case 107 : keyOffset = 72;
                    break;
                case 108 : keyOffset = 161;
                    break;
                case 109 : keyOffset = 146;
                    break;
                case 110 : keyOffset = 131;
                    break;
                case 111 : keyOffset = 159;
                    break;
                case 112 : keyOffset = 26;
                    break;
                case 113 : keyOffset = 107;
                    break;
                case 114 : keyOffset = 5;
                    break;
                case 115 : keyOffset = 152;
                    break;
                case 116 : keyOffset = 141;
                    break;
                case 117 : keyOffset = 228;
                    break;
                case 118 : keyOffset = 253;
                    break;
                case 119 : keyOffset = 37;
                    break;
                case 120 : keyOffset = 222;
                    break;
                case 121 : keyOffset = 51;
                    break;
                case 122 : keyOffset = 39;
                    break;
                case 123 : keyOffset = 173;
                    break;
                case 124 : keyOffset = 19;
                    break;
                case 125 : keyOffset = 210;
                    break;
                case 126 : keyOffset = 100;
                    break;
                case 127 : keyOffset = 48;
                    break;
                case 128 : keyOffset = 3;
                    break;
                case 129 : keyOffset = 160;
                    break;
                case 130 : keyOffset = 36;
                    break;
                case 131 : keyOffset = 244;
                    break;
                case 132 : keyOffset = 132;
                    break;
                case 133 : keyOffset = 209;
                    break;
                case 134 : keyOffset = 69;
                    break;
                case 135 : keyOffset = 235;
                    break;
                case 136 : keyOffset = 154;
                    break;
                case 137 : keyOffset = 189;
                    break;
                case 138 : keyOffset = 90;
                    break;
                case 139 : keyOffset = 169;
                    break;
                case 140 : keyOffset = 149;
                    break;
                case 141 : keyOffset = 193;
                    break;
                case 142 : keyOffset = 223;
                    break;
                case 143 : keyOffset = 28;
                    break;
                case 144 : keyOffset = 148;
                    break;
                case 145 : keyOffset = 181;
                    break;
                case 146 : keyOffset = 84;
                    break;
                case 147 : keyOffset = 15;
                    break;
                case 148 : keyOffset = 151;
                    break;
                case 149 : keyOffset = 128;
                    break;
                case 150 : keyOffset = 59;
                    break;
                case 151 : keyOffset = 30;
                    break;
                case 152 : keyOffset = 60;
                    break;
                case 153 : keyOffset = 110;
                    break;
                case 154 : keyOffset = 216;
                    break;
                case 155 : keyOffset = 83;
                    break;
                case 156 : keyOffset = 113;
                    break;
                case 157 : keyOffset = 167;
                    break;
                case 158 : keyOffset = 155;
                    break;
                case 159 : keyOffset = 74;
                    break;
                case 160 : keyOffset = 120;
                    break;
                case 161 : keyOffset = 197;
                    break;
                case 162 : keyOffset = 62;
                    break;
                case 163 : keyOffset = 227;
                    break;
                case 164 : keyOffset = 89;
                    break;
                case 165 : keyOffset = 250;
                    break;
                case 166 : keyOffset = 254;
                    break;
                case 167 : keyOffset = 133;
                    break;
                case 168 : keyOffset = 217;
                    break;
                case 169 : keyOffset = 176;
                    break;
                case 170 : keyOffset = 196;
                    break;
                case 171 : keyOffset = 81;
                    break;
                case 172 : keyOffset = 17;
                    break;
                case 173 : keyOffset = 80;
                    break;
                case 174 : keyOffset = 91;
                    break;
                case 175 : keyOffset = 38;
                    break;
                case 176 : keyOffset = 70;
                    break;
                case 177 : keyOffset = 215;
                    break;
                case 178 : keyOffset = 119;
                    break;
                case 179 : keyOffset = 208;
                    break;
                case 180 : keyOffset = 53;
                    break;
                case 181 : keyOffset = 12;
                    break;
                case 182 : keyOffset = 95;
                    break;
                case 183 : keyOffset = 9;
                    break;
                case 184 : keyOffset = 236;
                    break;
                case 185 : keyOffset = 22;
                    break;
                case 186 : keyOffset = 202;
                    break;
                case 187 : keyOffset = 234;
                    break;
                case 188 : keyOffset = 82;
                    break;
                case 189 : keyOffset = 46;
                    break;
                case 190 : keyOffset = 8;
                    break;
                case 191 : keyOffset = 123;
                    break;
                case 192 : keyOffset = 63;
                    break;
                case 193 : keyOffset = 21;
                    break;
                case 194 : keyOffset = 187;
                    break;
                case 195 : keyOffset = 156;
                    break;
                case 196 : keyOffset = 180;
                    break;
                case 197 : keyOffset = 14;
                    break;
                case 198 : keyOffset = 195;
                    break;
                case 199 : keyOffset = 129;
                    break;
                case 200 : keyOffset = 162;
                    break;
                case 201 : keyOffset = 104;
                    break;
                case 202 : keyOffset = 168;
                    break;
                case 203 : keyOffset = 252;
                    break;
                case 204 : keyOffset = 240;
                    break;
                case 205 : keyOffset = 77;
                    break;
                case 206 : keyOffset = 136;
                    break;
                case 207 : keyOffset = 122;
                    break;
                case 208 : keyOffset = 247;
                    break;
                case 209 : keyOffset = 44;
                    break;
                case 210 : keyOffset = 174;
                    break;
                case 211 : keyOffset = 73;
                    break;
                case 212 : keyOffset = 183;
                    break;
                case 213 : keyOffset = 11;
                    break;
                case 214 : keyOffset = 50;
                    break;
                case 215 : keyOffset = 6;
                    break;
                case 216 : keyOffset = 241;
                    break;
                case 217 : keyOffset = 34;
                    break;
                case 218 : keyOffset = 204;
                    break;
                case 219 : keyOffset = 125;
                    break;
                case 220 : keyOffset = 56;
                    break;
                case 221 : keyOffset = 157;
                    break;
                case 222 : keyOffset = 78;
                    break;
                case 223 : keyOffset = 206;
                    break;
                case 224 : keyOffset = 49;
                    break;
                case 225 : keyOffset = 212;
                    break;
                case 226 : keyOffset = 243;
                    break;
                case 227 : keyOffset = 105;
                    break;
                case 228 : keyOffset = 86;
                    break;
                case 229 : keyOffset = 68;
                    break;
                case 230 : keyOffset = 211;
                    break;
                case 231 : keyOffset = 150;
                    break;
                case 232 : keyOffset = 41;
                    break;
                case 233 : keyOffset = 185;
                    break;
                case 234 : keyOffset = 66;
                    break;
                case 235 : keyOffset = 200;
                    break;
                case 236 : keyOffset = 226;
                    break;
                case 237 : keyOffset = 245;
                    break;
                case 238 : keyOffset = 230;
                    break;
                case 239 : keyOffset = 61;
                    break;
                case 240 : keyOffset = 201;
                    break;
                case 241 : keyOffset = 16;
                    break;
                case 242 : keyOffset = 57;
                    break;
                case 243 : keyOffset = 191;
                    break;
                case 244 : keyOffset = 47;
                    break;
                case 245 : keyOffset = 188;
                    break;
                case 246 : keyOffset = 177;
                    break;
                case 247 : keyOffset = 255;
                    break;
                case 248 : keyOffset = 232;
                    break;
                case 249 : keyOffset = 124;
                    break;
                case 250 : keyOffset = 184;
                    break;
                case 251 : keyOffset = 246;
                    break;
                case 252 : keyOffset = 29;
                    break;
                case 253 : keyOffset = 4;
                    break;
                case 254 : keyOffset = 221;
                    break;
                default : keyOffset = 65;
                    break;
            }

            int evenKey = (seed & 0xff) - keyOffset;
            if (evenKey < 0) {
                evenKey += 256;
            }

            int oddKey = ((seed & 0xffff) >>> 8) - keyOffset;
            if (oddKey < 0) {
                oddKey += 256;
            }

            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }

            DECODED_STRINGS[index] = new String(chars).intern();
        }

        return DECODED_STRINGS[index];
    }
}
