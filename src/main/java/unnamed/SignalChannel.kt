package unnamed

import kotlinx.coroutines.channels.Channel

/** Bridge: a kotlinx Channel as the Java files use it (trySend's result is an inline class there). */
class SignalChannel(private val channel: Channel<Any>) {
  /** The value, or [ChannelFailure] when the channel refuses it. */
  fun trySend(value: Any): Any = if (channel.trySend(value).isSuccess) value else ChannelFailure

  suspend fun receive(): Any = channel.receive()

  fun tryReceive(): Any? = channel.tryReceive().getOrNull()
}

object ChannelFailure

object Signal

object ChannelFactory {
  /** Channel(capacity); the other arguments keep their defaults. */
  @JvmStatic
  fun create(capacity: Int, defaultsMask: Int, onUndelivered: Any?) = SignalChannel(Channel(capacity))
}
