// Stand-in for the IntelliJ Platform: a message bus topic, identified by its listener interface.
package com.intellij.util.messages

class Topic<L>(val displayName: String, val listenerClass: Class<L>) {
    override fun toString() = displayName

    companion object {
        @JvmStatic
        fun <L> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
    }
}
