/*
 * An Exception that carries a string code beside its message.
 */
package channel

class ChannelException(val code: String, message: String?) : Exception(message)
