/*
 * Exposes a purchases module to JavaScript whose calls do no store work: each one either rejects
 * through unsupported or resolves to a fixed empty or error value.
 */
package app.zentelin.purchases

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Fails store calls that this platform cannot serve.
fun <T> unsupported(): T = throw PurchasesUnsupportedException()

class ZentelinPurchasesModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZentelinPurchases")
    Events("onPurchaseUpdated")

    // The type argument only sets the declared result type; the call always throws, so the promise
    // rejects.
    AsyncFunction("getProducts") { _: List<String> ->
      unsupported<List<Map<String, Any>>>()
    }

    // Resolves rather than rejects, so callers must read the failure from the status key.
    AsyncFunction("purchase") { _: String, _: String ->
      mapOf("status" to "error", "error" to "Compra no disponible en este build")
    }

    AsyncFunction("currentEntitlements") { _: List<String> -> emptyList<String>() }

    AsyncFunction("unfinished") { _: List<String> -> unsupported<List<Map<String, Any>>>() }

    AsyncFunction("restore") { _: List<String> -> emptyList<Map<String, Any>>() }

    AsyncFunction("finish") { _: String -> }
  }
}
