// Stand-in for the IntelliJ Platform: collection helpers.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ContainerUtil {
    /** A concurrent map (values are held strongly in the stand-in). */
    @JvmStatic
    fun <K : Any, V : Any> createConcurrentSoftMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
