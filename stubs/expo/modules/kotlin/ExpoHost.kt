/*
 * Stand-in for Expo's module host. It registers modules' definitions and calls their functions
 * by name with JavaScript-like values (maps, lists, numbers, strings, booleans, null), converted
 * to the declared parameter types. A call settles as Expo's do: the body's value (or the promise
 * it is handed) resolves it, a throw rejects it. Views are made by module name and tag, take
 * props by name, and their declared events reach [onEvent].
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.BridgeReactContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.ArgType
import expo.modules.kotlin.modules.FunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.modules.ViewDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.Executors

class ExpoHost(activity: Activity?) {
  val appContext = AppContext(this, activity?.let(::BridgeReactContext), activity)
  var onEvent: (viewTag: Int, name: String, payload: Map<String, Any?>) -> Unit = { _, _, _ -> }
  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()
  private val background = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  /** One call from JavaScript, settled once. */
  class Call : Promise {
    @Volatile
    var settled = false
      private set
    var value: Any? = null
      private set
    var code: String? = null
      private set
    var message: String? = null
      private set

    @Synchronized
    override fun resolve(value: Any?) {
      if (settled) return
      this.value = value
      settled = true
    }

    @Synchronized
    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (settled) return
      this.code = code
      this.message = message
      settled = true
    }
  }

  fun register(module: Module) {
    module.appContext = appContext
    val definition = module.definition()
    modules[definition.name] = module to definition
  }

  private fun definition(name: String) =
    modules[name]?.second ?: throw CodedException("No module $name", code = "ERR_MODULE_NOT_FOUND")

  fun call(module: String, function: String, args: List<Any?>): Call =
    run(definition(module).functions[function], args, null)

  /** A view function: its first parameter is the view with [viewTag]. */
  fun callView(module: String, function: String, viewTag: Int, args: List<Any?>): Call =
    run(definition(module).view?.functions?.get(function), args, appContext.findView<View>(viewTag))

  /**
   * The view's Context here is the current Activity; in Expo, views are made by React Native's
   * view manager, which passes its themed React context.
   */
  fun createView(module: String, viewTag: Int, props: Map<String, Any?>): View {
    val type = definition(module).view!!.type
    val view = type.getConstructor(android.content.Context::class.java, AppContext::class.java)
      .newInstance(appContext.currentActivity, appContext)
    view.id = viewTag
    setProps(module, view, props)
    return view
  }

  @Suppress("UNCHECKED_CAST")
  fun setProps(module: String, view: View, props: Map<String, Any?>) {
    val definition = definition(module).view as ViewDefinitionData<View>
    for ((name, value) in props) {
      val (type, setter) = definition.props[name] ?: throw CodedException("No prop $name", code = "ERR_PROP_NOT_FOUND")
      setter(view, convert(value, type))
    }
  }

  /** A view's event; only the events its definition declares reach JavaScript. */
  fun emit(view: View, name: String, payload: Map<String, Any?>) {
    val declared = modules.values.any { (_, d) -> d.view?.type?.isInstance(view) == true && name in d.view.events }
    if (declared) onEvent(view.id, name, payload)
  }

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.values.forEach { it.second.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data)) }

  fun enterForeground() = modules.values.forEach { it.second.onForeground?.invoke() }

  fun destroy() = modules.values.forEach { it.second.onDestroy?.invoke() }

  private fun run(function: FunctionComponent?, args: List<Any?>, view: View?): Call {
    val call = Call()
    if (function == null) {
      call.reject("ERR_FUNCTION_NOT_FOUND", "No such function", null)
      return call
    }
    val work = Runnable {
      try {
        val remaining = args.iterator()
        val values = function.args.mapIndexed { index, type ->
          when {
            type.type == Promise::class.java -> call
            index == 0 && view != null && type.type.isInstance(view) -> view
            else -> convert(if (remaining.hasNext()) remaining.next() else null, type)
          }
        }
        if (remaining.hasNext()) throw CodedException("Too many arguments", code = "ERR_ARGUMENT_COUNT")
        val result = function.body(values)
        if (function.args.none { it.type == Promise::class.java }) call.resolve(result)
      } catch (e: CodedException) {
        call.reject(e.code, e.message, e)
      } catch (e: Throwable) {
        call.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    when {
      !function.async || function.queue == Queues.MAIN && Looper.myLooper() == Looper.getMainLooper() -> work.run()
      function.queue == Queues.MAIN -> main.post(work)
      else -> background.execute(work)
    }
    return call
  }

  private fun convert(value: Any?, arg: ArgType): Any? {
    if (value == null) {
      if (arg.nullable) return null
      throw CodedException("Missing ${arg.type.simpleName} argument", code = "ERR_ARGUMENT_CAST")
    }
    val type = arg.type.kotlin.javaObjectType
    return when {
      type == Int::class.javaObjectType && value is Number -> value.toInt()
      type == Long::class.javaObjectType && value is Number -> value.toLong()
      type == Float::class.javaObjectType && value is Number -> value.toFloat()
      type == Double::class.javaObjectType && value is Number -> value.toDouble()
      Record::class.java.isAssignableFrom(type) && value is Map<*, *> -> record(type, value)
      type.isInstance(value) -> value
      else -> throw CodedException("Cannot convert $value to ${type.simpleName}", code = "ERR_ARGUMENT_CAST")
    }
  }

  private fun record(type: Class<*>, values: Map<*, *>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      if (field.getAnnotation(Field::class.java) == null || !values.containsKey(field.name)) continue
      field.isAccessible = true
      field.set(record, convert(values[field.name], ArgType(field.type, true)))
    }
    return record
  }
}
