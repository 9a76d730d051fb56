package app.zentelin.ssh

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MeltaNixModuleDefinitionLambdaLambdaInlinedPropClosure76x10x1 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean?>()
}
