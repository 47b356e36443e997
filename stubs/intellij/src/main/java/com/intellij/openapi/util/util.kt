// Stand-in for the IntelliJ Platform: utilities.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.*
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  fun newDisposable() = object : Disposable {
    override fun dispose() {}
  }

  fun isDisposed(disposable: Disposable) = synchronized(this) { disposable in disposed }

  /** A child of a disposed parent is disposed at once. */
  fun register(parent: Disposable, child: Disposable) {
    // The platform throws here instead when the parent is already disposed.
    val parentDisposed = synchronized(this) { (parent in disposed).also { if (!it) children.getOrPut(parent, ::ArrayList) += child } }
    if (parentDisposed) dispose(child)
  }

  /** The children first, the last registered first; once only. */
  fun dispose(disposable: Disposable) {
    synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }.asReversed().forEach(::dispose)
    runCatching { disposable.dispose() }.onFailure { Logger.getInstance(javaClass).error("Cannot dispose $disposable", it) }
  }
}

/** Compared by identity. */
class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
}

@Suppress("UNCHECKED_CAST")
open class UserDataHolderBase : UserDataHolderEx {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  override fun <T> getUserData(key: Key<T>) = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data -= key else data[key] = value }
  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T) = (data.putIfAbsent(key, value) ?: value) as T
}

/** [startOffset, endOffset) */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  /**
   * No check that startOffset is at most endOffset, which the platform's constructor asserts.
   */
  val length get() = endOffset - startOffset
  fun subSequence(chars: CharSequence) = chars.subSequence(startOffset, endOffset)
}
