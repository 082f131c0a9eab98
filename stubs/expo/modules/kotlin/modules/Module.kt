/*
 * Stand-in for Expo's module host: a module, and the definition DSL it registers its name,
 * functions, view (props, events, view functions) and Activity hooks with.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let {
    ModuleDefinitionData(it.name, it.functions, it.view, it.onActivityResult, it.onForeground, it.onDestroy)
  }

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionComponent>,
  val view: ViewDefinitionData<*>?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  val onForeground: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

class ViewDefinitionData<T : View>(
  val type: Class<T>,
  val props: Map<String, Pair<ArgType, (T, Any?) -> Unit>>,
  val events: Set<String>,
  val functions: Map<String, FunctionComponent>,
)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A declared parameter type: its class and whether it takes null. */
class ArgType(val type: Class<*>, val nullable: Boolean)

inline fun <reified T> argType(): ArgType =
  typeOf<T>().let { ArgType((it.classifier as KClass<*>).java, it.isMarkedNullable) }

/** A function JavaScript calls; an async one settles a promise, on [queue]. */
class FunctionComponent(val args: List<ArgType>, val async: Boolean, val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
open class DefinitionBuilder {
  val functions = linkedMapOf<String, FunctionComponent>()

  fun add(name: String, args: List<ArgType>, async: Boolean, body: (List<Any?>) -> Any?) =
    FunctionComponent(args, async, body).also { functions[name] = it }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, emptyList(), true) { body() }

  // Member extensions, so that a lambda without declared parameters picks the member above.

  inline fun <reified P0, R> DefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, listOf(argType<P0>()), true) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> DefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(argType<P0>(), argType<P1>()), true) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> DefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(argType<P0>(), argType<P1>(), argType<P2>()), true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder : DefinitionBuilder() {
  /**
   * Without a Name call the module is registered under this empty name; Expo falls back to the
   * module class's simple name.
   */
  var name = ""
  var view: ViewDefinitionData<*>? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  var onForeground: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Function here takes only bodies without parameters, unlike Expo's, which also takes typed
   * parameters.
   */
  fun <R> Function(name: String, body: () -> R) = add(name, emptyList(), false) { body() }

  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(type.java).apply(block).let { ViewDefinitionData(it.type, it.props, it.events, it.functions) }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val type: Class<T>) : DefinitionBuilder() {
  val props = linkedMapOf<String, Pair<ArgType, (T, Any?) -> Unit>>()
  val events = linkedSetOf<String>()

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified P> Prop(name: String, noinline setter: (T, P) -> Unit) {
    props[name] = argType<P>() to { view, value -> setter(view, value as P) }
  }
}
