/*
 * Checks that the first two arguments are strings, then returns the result of unsupported<Map<*,
 * *>>().
 */
package app.zentelin.purchases

class ZentelinPurchasesModuleDefinitionLambdaInlinedAsyncFunctionClosure6x6 : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    val arg0 = p1[0]
    // The second argument is cast before the first, so a bad second argument fails first.
    val arg1 = p1[1] as String
    arg0 as String
    return unsupported<Map<*, *>>()
  }
}
