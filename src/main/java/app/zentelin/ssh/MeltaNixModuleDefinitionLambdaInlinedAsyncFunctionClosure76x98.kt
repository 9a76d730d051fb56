/*
 * Stateless object whose invoke yields the KType describing non-nullable String.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x98 : Function0<KType> {
    override operator fun invoke() = typeOf<String>()
}
