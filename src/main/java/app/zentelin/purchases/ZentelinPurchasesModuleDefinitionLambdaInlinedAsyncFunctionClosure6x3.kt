/*
 * Reads the first argument as a list, then returns the result of unsupported<List<*>>().
 */
package app.zentelin.purchases

class ZentelinPurchasesModuleDefinitionLambdaInlinedAsyncFunctionClosure6x3 : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    // A missing, null or non-list first element throws here, before unsupported runs.
    val arg0 = p1[0] as List<*>
    return unsupported<List<*>>()
  }
}
