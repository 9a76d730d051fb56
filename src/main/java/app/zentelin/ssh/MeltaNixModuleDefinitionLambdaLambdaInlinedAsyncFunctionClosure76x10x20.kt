/*
 * Yields the non-nullable Boolean KType through typeOf on each invocation.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object MeltaNixModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure76x10x20 :
    Function0<KType> {
    override operator fun invoke() = typeOf<Boolean>()
}
