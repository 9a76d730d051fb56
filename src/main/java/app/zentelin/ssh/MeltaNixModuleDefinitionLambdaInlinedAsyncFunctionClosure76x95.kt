/*
 * Produces the non-nullable String KType through typeOf whenever invoked and holds no state of its
 * own.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x95 : Function0<KType> {
    override operator fun invoke() = typeOf<String>()
}
