/*
 * Each call returns the KType for String, built with typeOf.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x135 : () -> KType {
  override fun invoke(): KType {
      return typeOf<String>();
  }
}
