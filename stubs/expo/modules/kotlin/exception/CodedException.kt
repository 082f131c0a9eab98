/* Stand-in for Expo's module host: an error with a code, which rejects the call it ends. */
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null, val code: String = "ERR_CODED") :
  Exception(message, cause)
