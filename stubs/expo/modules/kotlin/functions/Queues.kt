/* Stand-in for Expo's module host: where an async function's body runs. */
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
