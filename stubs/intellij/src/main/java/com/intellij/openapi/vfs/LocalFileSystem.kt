// Stand-in for the IntelliJ Platform: finds files of the local disk.
package com.intellij.openapi.vfs

import java.nio.file.InvalidPathException
import java.nio.file.Path

class LocalFileSystem private constructor() {
    fun findFileByPath(path: String): VirtualFile? =
        try { VirtualFile.find(Path.of(path)) } catch (e: InvalidPathException) { null }

    /** The stand-in has no cache of the disk to refresh: same as [findFileByPath]. */
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    fun findFileByNioFile(file: Path): VirtualFile? = VirtualFile.find(file)

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}
