/*
 * Closes whatever channel the given holder returns from channel().
 */
package dev.ide.lsp.impl

internal suspend fun closeChannel(channelSource: ChannelHolder<*>) {
  channelSource.channel().close()
}
