/*
 * Returns the reflected KType for String when invoked, with no arguments needed.
 */
package app.zentelin.purchases

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ZentelinPurchasesModuleDefinitionLambdaInlinedAsyncFunctionClosure6x4 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
