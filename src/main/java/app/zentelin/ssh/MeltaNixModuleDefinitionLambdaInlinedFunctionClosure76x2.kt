/*
 * Yields the KType for non-nullable Double from a stateless singleton.
 */
package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object MeltaNixModuleDefinitionLambdaInlinedFunctionClosure76x2 : Function0<KType> {
    override operator fun invoke() = typeOf<Double>()
}
