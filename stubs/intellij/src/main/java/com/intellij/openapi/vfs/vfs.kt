// Stand-in for the IntelliJ Platform: local files, one instance per path.
package com.intellij.openapi.vfs

import java.nio.file.*
import java.util.concurrent.ConcurrentHashMap

class VirtualFile private constructor(@Volatile private var file: Path) {
  @Volatile private var writable: Boolean? = null

  val name get() = "${file.fileName ?: file}"
  val path get() = "$file".replace('\\', '/')
  val url get() = "file://$path"
  val extension get() = if ('.' in name) name.substringAfterLast('.') else null
  val isDirectory get() = Files.isDirectory(file)
  val isValid get() = files[file] === this && Files.exists(file, LinkOption.NOFOLLOW_LINKS)
  val isWritable get() = writable ?: Files.isWritable(file)

  /** The flag holds even for root. */
  fun setWritable(writable: Boolean) {
    this.writable = writable
    file.toFile().setWritable(writable)
  }

  fun toNioPath() = file
  /**
   * Creating, renaming and deleting need no write action and fire no VFS events here, unlike the
   * platform.
   */
  fun createChildData(requestor: Any?, name: String) = find(Files.createFile(file.resolve(name)))!!

  fun rename(requestor: Any?, newName: String) {
    files.remove(file, this)
    file = Files.move(file, file.resolveSibling(newName))
    files[file] = this
  }

  fun delete(requestor: Any?) {
    Files.walk(file).use { it.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    files.remove(file, this)
  }

  override fun toString() = url

  internal companion object {
    private val files = ConcurrentHashMap<Path, VirtualFile>()
    fun find(path: Path): VirtualFile? =
      path.toAbsolutePath().normalize().takeIf { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }?.let { files.computeIfAbsent(it, ::VirtualFile) }
  }
}

object LocalFileSystem {
  fun getInstance() = this
  fun findFileByPath(path: String) = runCatching { VirtualFile.find(Path.of(path)) }.getOrNull()
  fun refreshAndFindFileByPath(path: String) = findFileByPath(path)
}

object VirtualFileManager {
  fun getInstance() = this

  /** file: URLs of plain paths, as VirtualFile.url. */
  fun findFileByUrl(url: String) = if (url.startsWith("file:")) LocalFileSystem.findFileByPath(url.substring(5).removePrefix("//")) else null
}
