/*
 * Returns the reflected KType for a list of strings, with no arguments needed.
 */
package app.zentelin.purchases

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ZentelinPurchasesModuleDefinitionLambdaInlinedAsyncFunctionClosure6x8 : () -> KType {
  override fun invoke(): KType = typeOf<List<String>>()
}
