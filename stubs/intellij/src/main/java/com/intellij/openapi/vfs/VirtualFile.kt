// Stand-in for the IntelliJ Platform: a file or folder on the local disk (one instance per path, kept across renames).
package com.intellij.openapi.vfs

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile private constructor(parent: VirtualFile?, name: String) {
    @Volatile var parent: VirtualFile? = parent
        private set
    @Volatile var name: String = name
        private set
    @Volatile private var deleted = false
    @Volatile private var writable: Boolean? = null
    private val childCache = ConcurrentHashMap<String, VirtualFile>()

    /** System-independent absolute path. */
    val path: String get() = parent?.let { it.path.trimEnd('/') + "/" + name } ?: name
    val url: String get() = "file://$path"
    val extension: String? get() = if ('.' in name) name.substringAfterLast('.') else null
    val isDirectory: Boolean get() = Files.isDirectory(toNioPath())
    val isValid: Boolean get() = !deleted && (parent?.isValid ?: true) && Files.exists(toNioPath(), LinkOption.NOFOLLOW_LINKS)
    val isWritable: Boolean get() = writable ?: Files.isWritable(toNioPath())

    /** Stand-in only as a test hook: also tries the file's permission, but the flag holds even for root. */
    fun setWritable(writable: Boolean) {
        this.writable = writable
        runCatching { toNioPath().toFile().setWritable(writable) }
    }

    val children: Array<VirtualFile>
        get() {
            if (!isDirectory) return emptyArray()
            val names = Files.list(toNioPath()).use { stream -> stream.map { it.fileName.toString() }.sorted().toList() }
            return names.mapNotNull { findChild(it) }.toTypedArray()
        }

    fun findChild(name: String): VirtualFile? {
        if (!isValid || !Files.exists(toNioPath().resolve(name), LinkOption.NOFOLLOW_LINKS)) {
            childCache.remove(name)
            return null
        }
        return childCache.computeIfAbsent(name) { VirtualFile(this, it) }
    }

    @Throws(IOException::class)
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())

    @Throws(IOException::class)
    fun createChildData(requestor: Any?, name: String): VirtualFile {
        Files.createFile(toNioPath().resolve(name))
        return findChild(name) ?: throw IOException("Cannot create $name in $path")
    }

    @Throws(IOException::class)
    fun createChildDirectory(requestor: Any?, name: String): VirtualFile {
        Files.createDirectory(toNioPath().resolve(name))
        return findChild(name) ?: throw IOException("Cannot create $name in $path")
    }

    @Throws(IOException::class)
    fun rename(requestor: Any?, newName: String) {
        val parent = parent ?: throw IOException("Cannot rename the root $path")
        Files.move(toNioPath(), toNioPath().resolveSibling(newName))
        parent.childCache.remove(name, this)
        name = newName
        parent.childCache[newName] = this
    }

    @Throws(IOException::class)
    fun delete(requestor: Any?) {
        val path = toNioPath()
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.walk(path).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        } else {
            Files.delete(path)
        }
        deleted = true
        parent?.childCache?.remove(name, this)
    }

    fun toNioPath(): Path = parent?.toNioPath()?.resolve(name) ?: Path.of(name)

    override fun toString() = url

    internal companion object {
        private val roots = ConcurrentHashMap<String, VirtualFile>()

        fun find(path: Path): VirtualFile? {
            val absolute = path.toAbsolutePath().normalize()
            val root = absolute.root ?: return null
            var file = roots.computeIfAbsent(root.toString().replace('\\', '/')) { VirtualFile(null, it) }
            for (part in absolute) file = file.findChild(part.toString()) ?: return null
            return file
        }
    }
}
