// Stand-in for the IntelliJ Platform: the parent/child tree of disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
    private val LOG = Logger.getInstance(Disposer::class.java)
    private val lock = Any()
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = "newDisposable"
    }

    /** Registers [child] to be disposed with [parent]; a child of an already disposed parent is disposed at once. */
    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        require(parent !== child) { "Cannot register $child to itself" }
        val parentDisposed = synchronized(lock) {
            if (parent in disposed) true else {
                parents.remove(child)?.let { old -> children[old]?.removeIf { it === child } }
                parents[child] = parent
                children.getOrPut(parent) { ArrayList() }.add(child)
                false
            }
        }
        if (parentDisposed) dispose(child)
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(lock) { disposable in disposed }

    /** Disposes the children (last registered first), then [disposable] itself; a second call does nothing. */
    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(lock) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { parent -> children[parent]?.removeIf { it === disposable } }
            children.remove(disposable).orEmpty()
        }
        for (child in kids.asReversed()) dispose(child)
        try {
            disposable.dispose()
        } catch (e: Exception) {
            LOG.error("Cannot dispose $disposable", e)
        }
    }
}
