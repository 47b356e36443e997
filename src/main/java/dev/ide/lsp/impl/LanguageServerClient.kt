package dev.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.ServerCapabilitiesRegistry
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

internal open class LanguageServerClient(
    private val project: Project,
    private val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {
    private lateinit var server: ServerSession<out LanguageServer>
    private lateinit var configuration: LanguageServerConfiguration<*>

    private lateinit var capabilitiesStore: ServerCapabilitiesStore
    private val managedUris = CopyOnWriteArraySet<String>()
    private val requestTracker = ProgressTracker(project) { token ->
        if (!this::server.isInitialized) {
            LOG.warn(decodeString(-12759, 4568) + token)
            return@ProgressTracker
        }
        server.serverScope.launch {
            configuration.sendRequest { server -> server.cancelProgress(WorkDoneProgressCancelParams(token)) }
        }
    }

    val serverDescriptor: LanguageServerDescriptor<*> get() = descriptor
    val serverCapabilities: ServerCapabilitiesStore get() = capabilitiesStore

    private fun checkClientFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decodeString(-12751, 2897) + feature)
        }
    }

    fun initialize(server: ServerSession<*>, gson: Gson, uriProvider: ClientUriProvider) {
        @Suppress("UNCHECKED_CAST")
        this.server = server as ServerSession<out LanguageServer>
        this.capabilitiesStore = ServerCapabilitiesRegistry(gson, uriProvider)
    }

    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
        val clientConfiguration = descriptor.clientConfiguration
        clientConfiguration.addConfigurationListener(configuration.disposable) {
            onConfigurationChanged(configuration, it)
        }
    }

    fun cancelRequests() = RunSafely.log { requestTracker.cancelAll() }
    override fun isManaged(uri: DocumentUri): Boolean = managedUris.contains(uri.clientUri)
    override fun manage(file: VirtualFile): Boolean = managedUris.add(configuration.uriFromClient(file).clientUri)
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri.clientUri)
        if (!removed) LOG.warn(decodeString(-12746, -30978) + uri)
        return removed
    }

    override fun requestCancelled(either: Either<String, Int>) {
        LOG.debug(decodeString(-12744, -973) + either)
        requestTracker.cancel(either)
    }

    override suspend fun registerCapability(params: RegistrationParams) {
        params.registrations.forEach { serverCapabilities.register(it) }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        params.unregisterations.forEach { serverCapabilities.unregister(it) }
    }

    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decodeString(-12748, -6067))
            return ApplyWorkspaceEditResponse(false)
        }

        val commandName = params.label ?: LanguageServerMessageBundle.i18n(decodeString(-12750, -24099))
        try {
            writeCommandAction(project, commandName) { applyWorkspaceEdit(params) }
        } catch (e: WorkspaceEditException) {
            WorkspaceEditApplier.showError(null, e)
        }
        withContext(Dispatchers.EDT) { RefreshOnWorkspaceEdit(this@LanguageServerClient) }
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(obj: Any?) {
    }

    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!this::configuration.isInitialized) {
            LOG.error(decodeString(-12741, 16471))
            return
        }

        project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC).run {
            try {
                receivedPushDiagnostics(configuration, params)
                refreshEditor(EditorRefreshReason.TextDocumentPushDiagnostics, configuration.uriFromServer(params.uri))
            } finally {
                afterReceivedPushDiagnostics(configuration, params)
            }
        }
    }

    override suspend fun showMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug(
            decodeString(-12757, -15526) + params.type + decodeString(-12740, 6903) + params.message
        )
        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = windowUserInterfaceSupport.getMessageType(params)

        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return
        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-12745, -21836))
        withContext(Dispatchers.EDT) {
            ShowMessageTask(params, messageType, windowUserInterfaceSupport, serverName, this@LanguageServerClient)
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val serverName = (if (this::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-12737, -30367))
        return withContext(Dispatchers.EDT) {
            ShowMessageRequestTask(params, this@LanguageServerClient, serverName)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult =
        withContext(Dispatchers.EDT) { ShowDocumentTask(params, this@LanguageServerClient) }

    override suspend fun workspaceFolders(): List<WorkspaceFolder> = descriptor.workspaceFolders
        .findWorkspaceFolders(project).mapNotNull {
            configuration.let { config -> it.asWorkspaceFolder(config) }
        }

    override suspend fun configuration(params: ConfigurationParams): List<Any?> {
        val clientConfiguration = descriptor.clientConfiguration
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        checkClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        requestTracker.create(params.token)
    }

    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            checkClientFeature(ClientFeatures.Window.workDoneProgressCreate)
            val token = requireNotNull(params.token) { decodeString(-12755, 727) }
            when (val progress = params.value.left) {
                is WorkDoneProgressBegin -> requestTracker.begin(token, progress.title, progress.message, progress.cancellable == true, progress.percentage)
                is WorkDoneProgressReport -> requestTracker.report(token, progress.message, progress.cancellable == true, progress.percentage)
                is WorkDoneProgressEnd -> requestTracker.end(token, progress.message)
            }
            return
        }

        if (!params.value.isRight) return
        val token = requireNotNull(params.token) { decodeString(-12742, 12178) }
        onServerMessage(token, params.value.right)
    }

    override suspend fun logMessage(params: MessageParams) {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC).logMessage(params)
    }

    override fun logTrace(params: LogTraceParams) {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC).logTraceMessage(params)
    }

    override suspend fun refreshSemanticTokens() = refreshEditor(EditorRefreshReason.SemanticTokens)
    override suspend fun refreshCodeLenses() = refreshEditor(EditorRefreshReason.CodeLenses)
    override suspend fun refreshInlayHints() = refreshEditor(EditorRefreshReason.InlayHints)
    override suspend fun refreshInlineValues() = refreshEditor(EditorRefreshReason.InlayValues)
    override suspend fun refreshDiagnostics() = refreshEditor(EditorRefreshReason.WorkspaceDiagnostics)
    private fun refreshEditor(reason: EditorRefreshReason, uri: DocumentUri? = null) {
        assert(this::configuration.isInitialized) { decodeString(-12754, 14000) }
        if (project.isDisposed) return
        LanguageServerRefreshListener.publishRefresh(project, configuration, reason, uri)
    }

    private fun onServerMessage(either: Either<String, Int>, messages: Any?) {
        val messageChannel = server.channels[either]
        if (messageChannel == null) {
            if (LOG.isDebugEnabled) LOG.debug(decodeString(-12753, 8695) + either)
            return
        }
        if (messages == null || (messages is JsonArray && messages.isEmpty)) {
            LOG.debug(decodeString(-12747, -24013) + either)
            messageChannel.scope.launch { messageChannel.close() }
            return
        }
        assert(messages is JsonArray) { decodeString(-12756, 24103) }
        messages as JsonArray

        messageChannel.scope.launch { messageChannel.update(messages, this@LanguageServerClient) }
    }

    private fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams) {
        WorkspaceEditApplier.apply(configuration, params.edit)
    }

    private fun onConfigurationChanged(
        configuration: LanguageServerConfiguration<*>,
        changed: Any?
    ) {
        val clientFeature = ClientFeatures.Workspace.didChangeConfiguration
        val serverFeature = ServerFeatures.Workspace.didChangeConfiguration
        if (!this.configuration.isSupported(null, serverFeature, clientFeature)) return

        configuration.logger.debug(decodeString(-12743, -29478))
        this.configuration.sendRequest { server ->
            server.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(changed))
        }
    }

    internal companion object {
        // Masked string entries, unpacked once and decoded on first use
        private val encodedStrings: Array<String?> = unpackStrings()
        private val decodedStrings = arrayOfNulls<String>(23)

        private val LOG = Logger.getInstance(decodeString(-12739, -6822))

        fun MessageType.icon(): Icon = when (this) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        // Splits each block into length-prefixed entries and removes the per-character mask
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(23)
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 0x18, 76), Triple("", 0x2F, 59))) {
                var position = 0
                var length = firstLength
                while (true) {
                    val chars = block.substring(position, position + length).toCharArray()
                    for (index in chars.indices) {
                        chars[index] = (chars[index].code xor (key xor characterMask(index % 7))).toChar()
                    }
                    result[count++] = String(chars).intern()
                    position += length
                    if (position >= block.length) break
                    length = block[position].code
                    position++
                }
            }
            return result
        }

        private fun characterMask(slot: Int): Int = when (slot) {
            0 -> 53
            1 -> 20
            2 -> 120
            3 -> 15
            4 -> 45
            5 -> 5
            else -> 13
        }

        // Decodes an entry with two rolling keys derived from the seed, alternating per character
        private fun decodeString(id: Int, seed: Int): String {
            val index = (id xor 0xffffce3f.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            val offset = substitution(chars[0].code and 0xff)
            var evenKey = (seed and 0xff) - offset
            if (evenKey < 0) evenKey += 256
            var oddKey = ((seed and 0xffff) ushr 8) - offset
            if (oddKey < 0) oddKey += 256
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }

        private fun substitution(value: Int): Int = when (value) {
            0 -> 162
            1 -> 199
            2 -> 119
            3 -> 43
            4 -> 255
            5 -> 235
            6 -> 245
            7 -> 61
            8 -> 9
            9 -> 159
            10 -> 101
            11 -> 39
            12 -> 223
            13 -> 240
            14 -> 36
            15 -> 88
            16 -> 89
            17 -> 158
            18 -> 17
            19 -> 249
            20 -> 178
            21 -> 170
            22 -> 194
            23 -> 64
            24 -> 141
            25 -> 157
            26 -> 3
            27 -> 168
            28 -> 50
            29 -> 44
            30 -> 38
            31 -> 212
            32 -> 53
            33 -> 128
            34 -> 110
            35 -> 138
            36 -> 204
            37 -> 215
            38 -> 149
            39 -> 231
            40 -> 142
            41 -> 67
            42 -> 52
            43 -> 106
            44 -> 237
            45 -> 161
            46 -> 77
            47 -> 135
            48 -> 55
            49 -> 242
            50 -> 143
            51 -> 132
            52 -> 146
            53 -> 31
            54 -> 54
            55 -> 183
            56 -> 203
            57 -> 58
            58 -> 40
            59 -> 175
            60 -> 62
            61 -> 233
            62 -> 226
            63 -> 121
            64 -> 193
            65 -> 86
            66 -> 46
            67 -> 190
            68 -> 147
            69 -> 155
            70 -> 16
            71 -> 150
            72 -> 169
            73 -> 33
            74 -> 192
            75 -> 248
            76 -> 120
            77 -> 151
            78 -> 0
            79 -> 188
            80 -> 112
            81 -> 78
            82 -> 70
            83 -> 217
            84 -> 221
            85 -> 130
            86 -> 25
            87 -> 140
            88 -> 85
            89 -> 227
            90 -> 246
            91 -> 208
            92 -> 48
            93 -> 69
            94 -> 213
            95 -> 32
            96 -> 66
            97 -> 129
            98 -> 34
            99 -> 145
            100 -> 12
            101 -> 111
            102 -> 230
            103 -> 49
            104 -> 251
            105 -> 11
            106 -> 189
            107 -> 113
            108 -> 75
            109 -> 115
            110 -> 127
            111 -> 60
            112 -> 197
            113 -> 4
            114 -> 10
            115 -> 56
            116 -> 74
            117 -> 210
            118 -> 179
            119 -> 200
            120 -> 45
            121 -> 137
            122 -> 184
            123 -> 165
            124 -> 95
            125 -> 47
            126 -> 171
            127 -> 250
            128 -> 252
            129 -> 167
            130 -> 154
            131 -> 122
            132 -> 211
            133 -> 79
            134 -> 82
            135 -> 133
            136 -> 23
            137 -> 182
            138 -> 105
            139 -> 93
            140 -> 84
            141 -> 27
            142 -> 232
            143 -> 205
            144 -> 22
            145 -> 109
            146 -> 99
            147 -> 72
            148 -> 80
            149 -> 238
            150 -> 207
            151 -> 219
            152 -> 222
            153 -> 198
            154 -> 76
            155 -> 41
            156 -> 160
            157 -> 18
            158 -> 253
            159 -> 117
            160 -> 57
            161 -> 92
            162 -> 98
            163 -> 224
            164 -> 241
            165 -> 153
            166 -> 96
            167 -> 144
            168 -> 6
            169 -> 24
            170 -> 65
            171 -> 94
            172 -> 14
            173 -> 131
            174 -> 177
            175 -> 30
            176 -> 243
            177 -> 81
            178 -> 114
            179 -> 123
            180 -> 87
            181 -> 19
            182 -> 244
            183 -> 103
            184 -> 176
            185 -> 181
            186 -> 239
            187 -> 26
            188 -> 7
            189 -> 164
            190 -> 29
            191 -> 118
            192 -> 229
            193 -> 166
            194 -> 100
            195 -> 134
            196 -> 172
            197 -> 83
            198 -> 104
            199 -> 214
            200 -> 51
            201 -> 187
            202 -> 15
            203 -> 68
            204 -> 73
            205 -> 163
            206 -> 218
            207 -> 97
            208 -> 21
            209 -> 116
            210 -> 254
            211 -> 71
            212 -> 152
            213 -> 5
            214 -> 107
            215 -> 216
            216 -> 206
            217 -> 225
            218 -> 196
            219 -> 191
            220 -> 2
            221 -> 91
            222 -> 201
            223 -> 234
            224 -> 156
            225 -> 42
            226 -> 108
            227 -> 28
            228 -> 185
            229 -> 63
            230 -> 180
            231 -> 8
            232 -> 247
            233 -> 1
            234 -> 90
            235 -> 126
            236 -> 136
            237 -> 148
            238 -> 125
            239 -> 102
            240 -> 173
            241 -> 202
            242 -> 124
            243 -> 220
            244 -> 186
            245 -> 59
            246 -> 139
            247 -> 236
            248 -> 195
            249 -> 20
            250 -> 37
            251 -> 228
            252 -> 209
            253 -> 13
            254 -> 35
            else -> 174
        }
    }
}
