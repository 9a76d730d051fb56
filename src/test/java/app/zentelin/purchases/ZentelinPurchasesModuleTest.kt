/*
 * Checks that each ZentelinPurchases call gives its unsupported answer. getProducts and unfinished
 * reject with PURCHASE_PLATFORM_UNSUPPORTED. purchase resolves to an error map instead of
 * rejecting. Entitlements and restore resolve to empty lists.
 */
package app.zentelin.purchases

import app.zentelin.examples.ExpoHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZentelinPurchasesModuleTest {
  @Test
  fun storeCallsAnswerUnsupported() {
    val host = ExpoHost()
    fun call(function: String, vararg args: Any?) = host.call("ZentelinPurchases", function, *args)
    for (function in listOf("getProducts", "unfinished")) {
      val error = assertThrows(CodedException::class.java) { call(function, listOf("pro.monthly")) }
      assertEquals("PURCHASE_PLATFORM_UNSUPPORTED", error.code)
    }
    assertEquals(mapOf("status" to "error", "error" to "Compra no disponible en este build"), call("purchase", "pro.monthly", "user"))
    assertEquals(emptyList<Any>(), call("currentEntitlements", listOf("pro")))
    assertEquals(emptyList<Any>(), call("restore", listOf("pro")))
    // finish resolves with Unit, which the host's toJson would print as null.
    assertEquals(Unit, call("finish", "transaction"))
  }
}
