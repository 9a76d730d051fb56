/*
 * Each call returns the KType for List<String>, built with typeOf.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x126 : () -> KType {
  override fun invoke(): KType {
      return typeOf<List<String>>();
  }
}
