package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Bridge: kotlinx.coroutines' launch and runBlocking as the Java files call them. The mask says
 * which arguments take their default (1: context, 2: start), like Kotlin's own default calls.
 */
object CoroutineBuilders {
  @JvmStatic
  fun launch(
    scope: CoroutineScope,
    context: CoroutineContext?,
    start: CoroutineStart?,
    block: suspend CoroutineScope.() -> Unit,
    defaultsMask: Int,
  ): Job = scope.launch(
    if (defaultsMask and 1 != 0) EmptyCoroutineContext else context!!,
    if (defaultsMask and 2 != 0) CoroutineStart.DEFAULT else start!!,
    block,
  )

  @JvmStatic
  fun <T> runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.runBlocking(context, block)
}
