// Stand-in for the IntelliJ Platform: finds files by URL (file:// only, percent-encoded or not).
package com.intellij.openapi.vfs

import java.net.URLDecoder

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String): VirtualFile? {
        if (!url.startsWith("file:")) return null
        var path = url.removePrefix("file:").let { if (it.startsWith("//")) it.removePrefix("//") else it }
        path = runCatching { URLDecoder.decode(path.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(path)
        if (Regex("/[A-Za-z]:/.*").matches(path)) path = path.substring(1)
        return LocalFileSystem.getInstance().findFileByPath(path)
    }

    companion object {
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance(): VirtualFileManager = instance
    }
}
