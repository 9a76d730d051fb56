// The start: an example host that does Expo's and the JS side's part and no more. It creates the modules that
// expo-module.config.json lists, runs their OnCreate, then runs the calls in the file named by -Dcalls, one a line:
//   Module.function [JSON args]            -> prints "-> <result as JSON>" or "!! <code> <message>"
//   view.<prop> <JSON value> | view.<function> [JSON args] | view.screenshot <file.png>
// Each event a module or the terminal view sends is printed as "event <name> <JSON>".
// In arguments, $documentDirectory stands for the app's files folder as a file:// URI ending in "/", as JS has it.
package app.zentelin.examples

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Stands in for Expo and the JS side: owns the activity and the AppContext, and records every
 * event in order in events.
 */
class ExpoHost(val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()) {
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }
  /**
   * Each event is appended to events before onEvent runs, so a handler that reads events already
   * sees the event it was called for.
   */
  val appContext = AppContext(activity.applicationContext, activity) { name, body ->
    events += name to body
    onEvent(name, body)
  }
  val modules: Map<String, ModuleDefinitionData>

  init {
    // The "media" provider is registered before any module is created, so every OnCreate can
    // already reach it.
    Robolectric.setupContentProvider(app.zentelin.device.MediaStoreProvider::class.java, "media")
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    // Modules are built in the order the config lists them. If two share a name, the later one
    // replaces the earlier in the map.
    modules = (0 until names.length()).map { index ->
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module.definition()
    }.associateBy { it.name }
    // OnCreate runs only after every module is defined, so an OnCreate can find any other module.
    modules.values.forEach { it.onCreate() }
    app.zentelin.device.ShadowArchivePackageManager.setUpUpdates(activity, File("target/updater/zentelin.der"))
    // overwrite = true makes a rerun replace update files left by an earlier run.
    File("target/updates").copyRecursively(File(activity.filesDir, "updates"), overwrite = true)
  }

  // The View definition of the module that has one.
  val viewDefinition get() = modules.values.firstNotNullOf { it.view }

  // The terminal view of the module that defines one, laid out in the activity at 1080x720.
  val view: View by lazy {
    // Without the exact measure and layout, width and height stay 0 and Bitmap.createBitmap in
    // screenshot throws.
    viewDefinition.createView(activity, appContext).also { view ->
      (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(1080, 720))
      view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
      view.layout(0, 0, 1080, 720)
    }
  }

  // Calls a module function as JS would; a rejection is thrown as a CodedException with its code.
  fun call(module: String, function: String, vararg args: Any?): Any? =
    invoke(requireNotNull(modules[module]?.functions?.get(function)) { "$module.$function is not defined" }::call, args.toList())

  /**
   * View functions get the view as args[0], followed by the JSON arguments.
   */
  fun viewCall(function: String, vararg args: Any?): Any? {
    val target = requireNotNull(viewDefinition.functions[function]) { "view.$function is not defined" }
    return invoke(target::call, listOf(view) + args)
  }

  fun viewProp(name: String, value: Any?) = viewDefinition.setProp(view, name, value)

  fun screenshot(file: File) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  // Runs one call with a promise; its answer, or its rejection thrown as a CodedException.
  fun invoke(call: (List<Any?>, Promise) -> Unit, args: List<Any?>): Any? {
    // The call must settle the promise before it returns. A promise settled later is seen here as
    // no answer. If it settles twice, the last outcome wins.
    var outcome: Result<Any?>? = null
    call(args, object : Promise {
      override fun resolve(value: Any?) {
        outcome = Result.success(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        outcome = Result.failure(CodedException(code, message, cause))
      }
    })
    return requireNotNull(outcome) { "the call did not answer" }.getOrThrow()
  }
}

// A JSON value as JS hands it over: numbers as Double, objects as Map, arrays as List.
fun jsValue(json: Any?): Any? = when (json) {
  is JSONObject -> json.keys().asSequence().associateWith { jsValue(json.get(it)) }
  is JSONArray -> List(json.length()) { jsValue(json.get(it)) }
  is Number -> json.toDouble()
  JSONObject.NULL -> null
  else -> json
}

/**
 * Nested values are written out and parsed back, so JSONObject and JSONArray receive JSON values
 * rather than Kotlin collections. Other values use toString, so 5.0 prints as "5.0".
 */
fun toJson(value: Any?): String = when (value) {
  null, Unit -> "null"
  is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { JSONTokener(toJson(it.value)).nextValue() }).toString()
  is Iterable<*> -> JSONArray(value.map { JSONTokener(toJson(it)).nextValue() }).toString()
  is String -> JSONObject.quote(value)
  else -> value.toString()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZentelinHost {
  @Test
  fun run() {
    val host = ExpoHost()
    host.onEvent = { name, body -> println("event $name ${toJson(body)}") }
    File(System.getProperty("calls") ?: "examples/calls.txt").readLines()
      .map { it.trim().replace("\$updateSha256", File("target/updates/update.apk.sha256").readText().trim()) }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .forEach { line ->
        val target = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim().replace("\$documentDirectory", "file://${host.activity.filesDir.path}/")
        println(line)
        val outcome = runCatching<Any?> {
          when {
            // The screenshot line is tested first. Any other view.<name> is a prop only when the
            // definition declares that name; otherwise it is a view function.
            target == "view.screenshot" -> host.screenshot(File(rest))
            target.startsWith("view.") && host.viewDefinition.props.containsKey(target.removePrefix("view.")) ->
              host.viewProp(target.removePrefix("view."), jsValue(JSONTokener(rest).nextValue()))
            else -> {
              // Function arguments must form one JSON array. A line with nothing after the name
              // calls with no arguments.
              val args = if (rest.isEmpty()) emptyList<Any?>() else jsValue(JSONArray(rest)) as List<*>
              if (target.startsWith("view.")) {
                host.viewCall(target.removePrefix("view."), *args.toTypedArray())
              } else {
                // The line is split at the first '.', so "A.b.c" calls function "b.c" on module
                // "A".
                host.call(target.substringBefore('.'), target.substringAfter('.'), *args.toTypedArray())
              }
            }
          }
        }
        // A failure that is not a CodedException is printed with the code ERR_HOST.
        outcome.onSuccess { println("-> ${toJson(it)}") }
          .onFailure { println("!! ${(it as? CodedException)?.code ?: "ERR_HOST"} ${it.message}") }
      }
  }
}
