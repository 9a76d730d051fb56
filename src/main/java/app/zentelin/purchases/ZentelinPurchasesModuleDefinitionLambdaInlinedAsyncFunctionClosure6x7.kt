/*
 * Takes an argument array and a promise, casts the promise itself to a list, then calls
 * unsupported<List<*>>() and returns nothing.
 */
package app.zentelin.purchases

import expo.modules.kotlin.Promise

class ZentelinPurchasesModuleDefinitionLambdaInlinedAsyncFunctionClosure6x7 : (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    val arg0 = p2 as List<*>
    unsupported<List<*>>()
  }
}
