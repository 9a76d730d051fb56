// Stand-in for expo-modules-core's module definition DSL: Name, Events, Function, AsyncFunction, OnCreate, OnDestroy,
// View with Prop. Arguments arrive as JS values and are converted to each declared parameter type.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.runBlocking

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AnyFunction>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val view: ViewDefinition<*>?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, events, functions, onCreate, onDestroy, view) }

class AnyFunction(private val types: List<KType>, private val body: suspend (Array<Any?>) -> Any?) {
  @OptIn(ExperimentalStdlibApi::class)
  fun call(args: List<Any?>, promise: Promise) {
    val result = try {
      val converted = Array(types.size) { fromJS(args.getOrNull(it), types[it].javaType) }
      // The body runs on the calling thread, which waits until it ends before the promise settles,
      // whereas expo-modules-core runs an AsyncFunction off the JS thread and returns at once.
      runBlocking { body(converted) }
    } catch (error: CodedException) {
      return promise.reject(error.code, error.message, error)
    } catch (error: Throwable) {
      return promise.reject("ERR_UNEXPECTED", error.message, error)
    }
    promise.resolve(result)
  }
}

class AsyncFunctionBuilder(val owner: FunctionsBuilder, val name: String)

@Suppress("FunctionName", "UNCHECKED_CAST")
open class FunctionsBuilder {
  val events = mutableListOf<String>()
  val functions = linkedMapOf<String, AnyFunction>()

  fun Events(vararg names: String) {
    events += names
  }

  fun register(name: String, types: List<KType>, body: suspend (Array<Any?>) -> Any?) {
    functions[name] = AnyFunction(types, body)
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    register(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  /**
   * Every Function here is registered as an AsyncFunction, so its result comes back through a
   * promise, unlike expo-modules-core, where a Function returns its value to JS synchronously.
   */
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) = AsyncFunction(name, body)

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    AsyncFunction(name, body)

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    AsyncFunction(name, body)
}

class ModuleDefinitionBuilder : FunctionsBuilder() {
  var name = ""
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  var view: ViewDefinition<*>? = null

  @Suppress("FunctionName")
  fun Name(name: String) {
    this.name = name
  }

  @Suppress("FunctionName")
  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  @Suppress("FunctionName")
  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @Suppress("FunctionName")
  fun <V : android.view.View> View(viewClass: KClass<V>, block: ViewDefinition<V>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(block)
  }
}

class ViewDefinition<V : android.view.View>(private val viewClass: KClass<V>) : FunctionsBuilder() {
  val props = linkedMapOf<String, Pair<KType, (V, Any?) -> Unit>>()

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified T> Prop(name: String, noinline setter: (V, T) -> Unit) {
    props[name] = typeOf<T>() to { view, value -> setter(view, value as T) }
  }

  fun createView(context: Context, appContext: AppContext): V =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  @OptIn(ExperimentalStdlibApi::class)
  @Suppress("UNCHECKED_CAST")
  fun setProp(view: android.view.View, name: String, value: Any?) {
    val (type, setter) = props[name] ?: throw CodedException("ERR_VIEW_PROP", "Unknown prop $name")
    setter(view as V, fromJS(value, type.javaType))
  }
}

// Converts a JS value (numbers as Double, objects as Map, arrays as List) to the declared parameter type.
fun fromJS(value: Any?, type: Type): Any? {
  if (value == null) return null
  val raw = (type as? ParameterizedType)?.rawType ?: type
  return when (raw) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
    Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as Number).toFloat()
    List::class.java -> (value as List<*>).map { fromJS(it, typeArgument(type, 0)) }
    Map::class.java -> (value as Map<*, *>).mapValues { fromJS(it.value, typeArgument(type, 1)) }
    else -> if (raw is Class<*> && Record::class.java.isAssignableFrom(raw) && value is Map<*, *>) {
      toRecord(raw, value)
    } else {
      value
    }
  }
}

private fun typeArgument(type: Type, index: Int): Type {
  val argument = (type as? ParameterizedType)?.actualTypeArguments?.get(index) ?: return Any::class.java
  return if (argument is WildcardType) argument.upperBounds[0] else argument
}

private fun toRecord(recordClass: Class<*>, value: Map<*, *>): Any {
  val record = recordClass.getDeclaredConstructor().newInstance()
  for (field in recordClass.declaredFields) {
    val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
    if (!value.containsKey(key)) continue
    field.isAccessible = true
    field.set(record, fromJS(value[key], field.genericType))
  }
  return record
}
