// Stand-in for the IntelliJ Platform: collections.
package com.intellij.util.containers

import java.util.concurrent.*

object ContainerUtil {
  /** Not soft here. */
  fun <K : Any, V : Any> createConcurrentSoftMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
